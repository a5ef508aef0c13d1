/*
 * Application subclass that runs before any screen. It keeps itself in a static field for code
 * that has no Context, and sets up MyWebService with the base URL resource and an interceptor that
 * adds an Accept: application/json header to every request. It also offers a check for an active
 * network connection.
 */
package co.calrotor.app;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.calrotor.app.webservice.MyWebService;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class OpenApp extends Application {

    private static OpenApp sOpenApp;

    public static OpenApp getInstance() {
        return sOpenApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sOpenApp = this;
        MyWebService.getInstance().init(getString(R.string.base_url), new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build());
            }
        });
    }

    public boolean hasNetworkConnection() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // False when no network is active, because getActiveNetworkInfo then returns null.
        return networkInfo != null && networkInfo.isConnected();
    }
}
