/*
 * Holds one shared Retrofit service proxy and one Jackson mapper that the app uses for its REST
 * endpoints. init must run before anything else: it builds the mapper and then gives that mapper
 * to the converter factory. The call methods only forward to the proxy. The JSON helpers reuse the
 * same mapper, so manual conversions follow the same rules as request and response bodies.
 */
package co.calrotor.app.webservice;

import co.calrotor.app.bluetoothlegatt.LogData;
import co.calrotor.app.module.VersionResponse;
import co.calrotor.app.module.login.data.LoginRequest;
import co.calrotor.app.module.login.data.LoginResponse;
import co.calrotor.app.module.register.SignupRequest;
import co.calrotor.app.module.register.SignupResponse;
import co.calrotor.app.module.scan.Device;
import co.calrotor.app.webservice.converter.JacksonConverterFactory;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;

public class MyWebService {

    /**
     * Created eagerly when the class loads, but its fields stay null until init is called.
     */
    private static MyWebService sMyWebService = new MyWebService();

    private OpenAppService mOpenAppService;
    private ObjectMapper mObjectMapper;


    public static MyWebService getInstance() {
        return sMyWebService;
    }

    /**
     * The mapper must exist before initOpenAppService hands it to the converter factory. Calling
     * init again replaces both the mapper and the proxy.
     */
    public void init(String baseUrl, Interceptor header){
        initObjectMapper();
        initOpenAppService(baseUrl,header);
    }

    private void initOpenAppService(String baseUrl, Interceptor header) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JacksonConverterFactory.create(mObjectMapper))
                .client(getCustomHttpClient(header))
                .build();

        mOpenAppService = retrofit.create(OpenAppService.class);
    }

    private OkHttpClient getCustomHttpClient(Interceptor header) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

                // Connecting and reading each give up after 30 seconds.
                httpClient.connectTimeout(30, TimeUnit.SECONDS);
                httpClient.readTimeout(30, TimeUnit.SECONDS);

                // A network interceptor runs only for requests that actually go over the network,
                // and only after application interceptors such as the logger below.
                httpClient.addNetworkInterceptor(header);


        //interceptor for logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines, not headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(logging);
        return httpClient.build();
    }

    private void initObjectMapper() {
        mObjectMapper = new ObjectMapper();
        // Fields that are null are left out when serializing, and JSON properties with no matching
        // field are ignored instead of failing deserialization.
        mObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Any serialization failure is passed to ExceptionTracker and not rethrown, so callers get
     * null and must check for it.
     */
    public <T> String getJsonStringFromObject(T object) {
        String jsonInput = null;
        try {
            jsonInput = mObjectMapper.writeValueAsString(object);
        } catch (Exception e) {
            ExceptionTracker.track(e);
        }
        return jsonInput;
    }

    /**
     * All three getObjectFromJson overloads share this contract: any parse failure yields null
     * after tracking. This includes a call made before init, whose NullPointerException is caught
     * here too.
     */
    public <T> T getObjectFromJson(final String json, final Class<T> classType) {
        T t = null;
        try {
            t = mObjectMapper.readValue(json, classType);
        } catch (Exception e) {
            ExceptionTracker.track(e);
        }
        return t;
    }


    /**
     * Used for collection targets built through the mapper's TypeFactory, for example a list of a
     * given element class.
     */
    public <T> T getObjectFromJson(final String json,
                                   final CollectionType classType) {
        T t = null;
        try {
            t = mObjectMapper.readValue(json, classType);
        } catch (Exception e) {
            ExceptionTracker.track(e);
        }
        return t;
    }

    /**
     * A TypeReference keeps generic parameters, such as a map from strings to lists, that a plain
     * Class cannot express.
     */
    public <T> T getObjectFromJson(final String json,
                                   TypeReference<T> typeReference) {
        T t = null;
        try {
            t = mObjectMapper.readValue(json, typeReference);
        } catch (Exception e) {
            ExceptionTracker.track(e);
        }
        return t;
    }

    /**
     * Each call method returns a Call that has not run yet, and the caller chooses execute or
     * enqueue. These methods throw NullPointerException if init has not run.
     */
    public Call<LoginResponse> callLoginApi(LoginRequest serverLoginRequest) {
        return mOpenAppService.callLoginApi(serverLoginRequest);
    }

    public Call<SignupResponse> callRegisterApi(SignupRequest.ServerSignupRequest serverSignupRequest) {
        return mOpenAppService.callRegisterApi(serverSignupRequest);
    }

    public Call<Device> callListApi(String userId) {
        return mOpenAppService.callListApi(userId);
    }


    public Call<Device> callUpdateApi(String userId, LogData logData) {
        return mOpenAppService.callUpdateApi(userId, logData);
    }

    public Call<VersionResponse> callVersionApi() {
        return mOpenAppService.callVersionApi();
    }

}
