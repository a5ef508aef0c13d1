/*
 * Runs the lock control screen. It shows the stored device name and address, turns a completed
 * slide into a logged SWIPE reading plus a lock/unlock command, and on each resume asks the
 * Bluetooth service for lock status and battery. The BluetoothLeService reference is borrowed from
 * DeviceScanActivity in onCreate. The activity publishes itself through a static instance that
 * BluetoothReceiver checks on disconnect. A "broadcastName" broadcast with connectionState true
 * closes the screen through onBackPressed, and onDestroy unregisters and stops SensorService if it
 * was started for offline readings.
 */
package co.calrotor.app.module.info;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.calrotor.app.OpenApp;
import co.calrotor.app.OpenAppDataHandler;
import co.calrotor.app.OpenAppTrack;
import co.calrotor.app.R;
import co.calrotor.app.SensorService;
import co.calrotor.app.bluetoothlegatt.BluetoothLeService;
import co.calrotor.app.bluetoothlegatt.LogData;
import co.calrotor.app.module.scan.Device;
import co.calrotor.app.module.scan.DeviceScanActivity;
import co.calrotor.app.timeutils.TimeUtils;
import co.calrotor.app.webservice.MyWebService;
import co.calrotor.app.webservice.OpenAppCallBack;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

import ng.max.slideview.SlideView;

import retrofit2.Call;
import retrofit2.Response;

/**
 * For a given BLE device, this Activity shows its name and address and lets the user
 * lock and unlock it.  The Activity communicates with {@code BluetoothLeService}, which
 * in turn interacts with the Bluetooth LE API.
 */
public class DeviceControlActivity extends AppCompatActivity {

    private static final String TAG = DeviceControlActivity.class.getSimpleName();

    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    private SlideView mSwipeLockUnlock;

    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists;
     * BluetoothReceiver relies on that to choose how to handle a disconnect.
     */
    private static DeviceControlActivity sDeviceControlActivity;

    public static DeviceControlActivity getInstance() {
        return sDeviceControlActivity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_layout);
        sDeviceControlActivity = this;

        // Name and address come from OpenAppDataHandler, not from the EXTRAS_DEVICE_NAME and
        // EXTRAS_DEVICE_ADDRESS intent extras.
        mDeviceName = OpenAppDataHandler.getInstance().getDeviceName();
        mDeviceAddress = OpenAppDataHandler.getInstance().getDeviceAddress();
        ((TextView) findViewById(R.id.device_address)).setText(mDeviceAddress);
        ((TextView) findViewById(R.id.device_name)).setText(mDeviceName);
        mSwipeLockUnlock = findViewById(R.id.slideViewRight);
        mSwipeLockUnlock.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                // Starts timing 'onSlide'; BluetoothReceiver tracks the same event name when a
                // lock status reading arrives.
                OpenAppTrack.getInstance().trackEventTime("onSlide");
                LogData data = new LogData();
                data.setLockId(OpenAppDataHandler.getInstance().getDeviceId());
                // Unlike the receiver's readings, the flag here is the fixed string SWIPE rather
                // than a status reported by the lock.
                data.setFlag("SWIPE");
                data.setLatLng(OpenAppDataHandler.getInstance().getLocation());
                // Offline, the reading is timestamped and queued by startServices instead of
                // posted.
                if (OpenApp.getInstance().hasNetworkConnection()) {
                    MyWebService.getInstance().callUpdateApi(OpenAppDataHandler.getInstance().getUserId(), data).enqueue(new OpenAppCallBack<Device>() {
                        @Override
                        public void onResponse(Call<Device> call, Response<Device> response) {
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                                Device deviceResponse = response.body();
                                // A 2xx reply whose body status is not "success", in any case, is
                                // logged with the server's message; non-2xx replies log the HTTP
                                // reason phrase.
                                if (!deviceResponse.getStatus().equalsIgnoreCase("success")) {
                                    Crashlytics.log(Log.ERROR, "CallUpdateApi Swipe", deviceResponse.getMessage());
                                }
                            }
                            else {
                                Crashlytics.log(Log.ERROR, "CallUpdateApi Swipe", response.message());
                            }
                        }
                    });
                }
                else {
                    startServices(data);
                }
                // The command is sent right after the upload is queued, whatever its outcome; with
                // no service, no command is sent and no prompt shows.
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.lockUnlock();
                    Toast.makeText(DeviceControlActivity.this, "Press Shackle Now", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Taken from DeviceScanActivity, whose instance must exist at this point. The service
        // itself may be null, which every use of it here checks.
        mBluetoothLeService = DeviceScanActivity.getInstance().getServices();
        // Paired with unregisterReceiver in onDestroy; this is the disconnect signal sent by
        // BluetoothReceiver.
        registerReceiver(broadcastReceiver,new IntentFilter("broadcastName"));
    }

    private void startServices(LogData data) {
        // Same two-space date format as the receiver's offline path; the reading is queued even
        // when the service is already running.
        String date = TimeUtils.getDateStringFromDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss").replace("T","  ");
        data.setDateTime(date);
        SensorService ss = new SensorService(this);
        Intent i = new Intent(this, ss.getClass());
        if (!isMyServiceRunning(ss.getClass(),this)) {
            startService(i);
            OpenAppDataHandler.getInstance().setServiceStarted(true);
        }
        OpenAppDataHandler.getInstance().addServiceData(data);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", "false");
        return false;
    }

    /**
     * Closes the screen only when connectionState is true; a missing extra defaults to false and
     * is ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean disconnect = intent.getBooleanExtra("connectionState", false);
            if(disconnect){
                DeviceControlActivity.this.onBackPressed();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Disconnects before finishing, so leaving by Back and closing on the disconnect broadcast
        // both go through disconnect.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        finish();
    }

    /**
     * Sends the same lock/unlock command as the slider, but logs nothing and shows no prompt.
     */
    public void onClickState(View v){
        if(mBluetoothLeService!=null){
            mBluetoothLeService.lockUnlock();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops SensorService only if the shared flag says it was started, which either
        // startServices sets when it launches the service.
        if (OpenAppDataHandler.getInstance().isServiceStarted()) {
            stopService(new Intent(this, SensorService.class));
        }
        unregisterReceiver(broadcastReceiver);
        // Cleared so that BluetoothReceiver sees no control screen from here on and answers later
        // disconnects with the retry prompt.
        sDeviceControlActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both reads are scheduled again on every resume: lock status after 2000 ms and battery
        // after 3000 ms, so the battery request follows the status request by one second. Each
        // checks the service for null only when it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mBluetoothLeService != null){
                    mBluetoothLeService.getBattery();
                }
            }
        },3000L);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mBluetoothLeService != null){
                    mBluetoothLeService.readLockStatus();
                }
            }
        },2000L);

    }
}
