/*
 * Declares the endpoints that Retrofit turns into the proxy used by MyWebService. Login and signup
 * post JSON bodies, lock lists and the app version are fetched by GET, and lock updates post log
 * data for a user id.
 */
package co.calrotor.app.webservice;

import co.calrotor.app.bluetoothlegatt.LogData;
import co.calrotor.app.module.VersionResponse;
import co.calrotor.app.module.login.data.LoginRequest;
import co.calrotor.app.module.login.data.LoginResponse;
import co.calrotor.app.module.register.SignupRequest;
import co.calrotor.app.module.register.SignupResponse;
import co.calrotor.app.module.scan.Device;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface OpenAppService {

    /**
     * The leading slash resolves this path from the host root and drops any path in the base URL.
     * Paths without it, as below, are appended to the base URL's path.
     */
    @POST("/openapp/login")
    Call<LoginResponse> callLoginApi(@Body LoginRequest serverLoginRequest);

    @POST("/openapp/signup")
    Call<SignupResponse> callRegisterApi(@Body SignupRequest.ServerSignupRequest serverSignupRequest);

    @GET("openapp/list/locks/{id}")
    Call<Device> callListApi(@Path("id") String userId);

    @POST("openapp/lock/update/{id}")
    Call<Device> callUpdateApi(@Path("id") String userId, @Body LogData logData);

    @GET("openapp/app/version")
    Call<VersionResponse> callVersionApi();
}
