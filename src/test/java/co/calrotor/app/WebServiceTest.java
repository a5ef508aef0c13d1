/*
 * Calls MyWebService against the MockWebServer and checks both the JSON it sends and how it reads
 * answers, plus its JSON helper methods and the converter's raw String path.
 */
package co.calrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.calrotor.app.bluetoothlegatt.LogData;
import co.calrotor.app.module.VersionResponse;
import co.calrotor.app.module.register.SignupRequest;
import co.calrotor.app.module.register.SignupResponse;
import co.calrotor.app.module.scan.DataItem;
import co.calrotor.app.webservice.MyWebService;
import co.calrotor.app.webservice.converter.JacksonConverterFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.annotation.Annotation;
import java.util.List;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class WebServiceTest extends ServerTest {

    @Test
    public void signUpPostsTheUserAndReadsTheAnswer() throws Exception {
        // The extra field checks that unknown properties in an answer do not break parsing.
        answer("{\"status\":\"failure\",\"message\":\"Email already registered\",\"extra\":1}");
        SignupResponse response = MyWebService.getInstance()
                .callRegisterApi(new SignupRequest.ServerSignupRequest("Ann", "ann@example.com", "pw")).execute().body();
        assertEquals("failure", response.getStatus());
        assertEquals("Email already registered", response.getMessage());
        RecordedRequest request = request();
        // Signup is a POST to /openapp/signup.
        assertEquals("POST /openapp/signup HTTP/1.1", request.getRequestLine());
        // Fields are sent in the order name, email, password.
        assertEquals("{\"name\":\"Ann\",\"email\":\"ann@example.com\",\"password\":\"pw\"}", request.getBody().readUtf8());
    }

    @Test
    public void versionCallReadsTheAndroidPart() throws Exception {
        // Only the android object of the version answer is read here.
        answer("{\"status\":\"success\",\"android\":{\"version\":\"2.1\",\"mandatory_update\":true}}");
        VersionResponse response = MyWebService.getInstance().callVersionApi().execute().body();
        assertEquals("2.1", response.getAndroid().getVersion());
        assertTrue(response.getAndroid().isMandatoryUpdate());
        assertEquals("/openapp/app/version", request().getPath());
    }

    @Test
    public void jsonHelpersLeaveOutNullsAndGiveNullOnFailure() throws Exception {
        MyWebService webService = MyWebService.getInstance();
        LogData data = new LogData();
        data.setFlag("SWIPE");
        // Fields left unset are dropped, not written as null.
        assertEquals("{\"flag\":\"SWIPE\"}", webService.getJsonStringFromObject(data));
        // A plain Object cannot be written as JSON, and the helper returns null rather than
        // throwing.
        assertNull(webService.getJsonStringFromObject(new Object()));
        // The unknown "other" field is ignored when reading.
        assertEquals("SWIPE", webService.getObjectFromJson("{\"flag\":\"SWIPE\",\"other\":1}", LogData.class).getFlag());
        // Truncated JSON also gives null.
        assertNull(webService.getObjectFromJson("{\"flag\":", LogData.class));
        String locks = "[{\"lock_id\":\"L1\"}]";
        // Generic lists can be read through a TypeReference or an already built JavaType; both
        // give DataItem elements.
        List<DataItem> items = webService.getObjectFromJson(locks, new TypeReference<List<DataItem>>() {});
        assertEquals("L1", items.get(0).getLockId());
        items = webService.getObjectFromJson(locks, TypeFactory.defaultInstance().constructCollectionType(List.class, DataItem.class));
        assertEquals("L1", items.get(0).getLockId());
        // An object where a list is expected gives null.
        assertNull(webService.getObjectFromJson("{}", new TypeReference<List<DataItem>>() {}));
    }

    @Test
    public void stringBodyPassesThroughRaw() throws Exception {
        // A String response type returns the body text unparsed, even when it is not valid JSON.
        Object body = JacksonConverterFactory.create(new ObjectMapper())
                .responseBodyConverter(String.class, new Annotation[0], null)
                .convert(ResponseBody.create(null, "{not json"));
        assertEquals("{not json", body);
    }
}
