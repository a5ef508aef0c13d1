/*
 * Base for the app tests: each test gets the real OpenApp and a MockWebServer listening where the
 * base_url string points, so the app's own Retrofit calls reach it. Tests queue answers, read the
 * recorded requests in order, and poll the main looper until asynchronous results arrive.
 */
package co.calrotor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as OpenApp sets it up, its server played by a MockWebServer at the base_url setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * A new server per test, since JUnit makes a new instance for each test method.
     */
    protected final MockWebServer server = new MockWebServer();
    protected OpenApp app;

    @Before
    public void startServer() throws Exception {
        app = (OpenApp) RuntimeEnvironment.getApplication();
        // Only the port is taken from base_url; the server binds to 127.0.0.1.
        server.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(app.getString(R.string.base_url)).port());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected void answer(String json) {
        // Answers are served first in, first out, one per request.
        server.enqueue(new MockResponse().setBody(json));
    }

    protected RecordedRequest request() throws InterruptedException {
        // Gives null if no request arrives within five seconds.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** Runs the main looper, where Retrofit answers, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds of 20 ms, about five seconds, idling the looper so Retrofit callbacks
        // run.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold.
        assertTrue(condition.call());
    }
}
