/*
 * Login screen. The button sends the trimmed email and the password as typed to the login call. In
 * the callback, a missing body shows the HTTP message, and a status of success stores the user id,
 * opens DeviceScanActivity and closes this screen. Any other status shows the server's message,
 * and a failed call shows the exception's message.
 */
package co.calrotor.app.module.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.calrotor.app.OpenAppDataHandler;
import co.calrotor.app.R;
import co.calrotor.app.module.login.data.LoginRequest;
import co.calrotor.app.module.login.data.LoginResponse;
import co.calrotor.app.module.scan.DeviceScanActivity;
import co.calrotor.app.webservice.MyWebService;
import co.calrotor.app.webservice.OpenAppCallBack;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Logs the user in; a success keeps the user's id and opens the scan screen.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText mEmail, mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mEmail = findViewById(R.id.login_et_email);
        mPassword = findViewById(R.id.login_et_password);
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // The email is trimmed of stray spaces; the password is sent exactly as typed, because
        // spaces can be part of it.
        LoginRequest request = new LoginRequest(mEmail.getText().toString().trim(), mPassword.getText().toString());
        // Retrofit on Android delivers the callback on the main thread, so the toasts and
        // startActivity calls below are allowed there.
        MyWebService.getInstance().callLoginApi(request).enqueue(new OpenAppCallBack<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                super.onResponse(call, response);
                LoginResponse loginResponse = response.body();
                // The body is null for non-2xx replies, so the HTTP reason phrase is shown
                // instead.
                if (loginResponse == null) {
                    showMessage(response.message());
                } else if (loginResponse.getStatus().equalsIgnoreCase("success")) {
                    // Stored before the next screen starts, because that screen reads the id for
                    // its lock list call.
                    OpenAppDataHandler.getInstance().setUserId(loginResponse.getUserId());
                    startActivity(new Intent(LoginActivity.this, DeviceScanActivity.class));
                    // finish() removes the login screen from the back stack, so Back from the scan
                    // screen does not return here.
                    finish();
                } else {
                    showMessage(loginResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                super.onFailure(call, t);
                showMessage(t.getMessage());
            }
        });
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
