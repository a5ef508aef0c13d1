/*
 * Gives Retrofit callbacks a default that ignores responses and logs every failed call through
 * ExceptionTracker.
 */
package co.calrotor.app.webservice;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the app's Retrofit callbacks: subclasses call super.onResponse first, and failed calls
 * are reported through ExceptionTracker.
 */
public abstract class OpenAppCallBack<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // ExceptionTracker takes only Exception, so an Error or other Throwable becomes the cause
        // of a new Exception.
        ExceptionTracker.track(t instanceof Exception ? (Exception) t : new Exception(t));
    }
}
