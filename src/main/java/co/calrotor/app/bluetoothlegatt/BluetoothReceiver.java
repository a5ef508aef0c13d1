/*
 * Reacts to the lock's Bluetooth LE broadcasts. On connect it shows a toast, tracks an analytics
 * event and opens DeviceControlActivity. On disconnect it asks that screen, through a second
 * broadcast, to close. On data it reports lock status and battery level. Each reading becomes a
 * LogData that is posted through MyWebService when the network is up; otherwise it is stamped with
 * the time and handed to OpenAppDataHandler, with SensorService started first if it is not
 * running. One instance is shared through getInstance, and the receiver keeps no state of its own
 * between broadcasts.
 */
package co.calrotor.app.bluetoothlegatt;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import co.calrotor.app.OpenApp;
import co.calrotor.app.OpenAppDataHandler;
import co.calrotor.app.OpenAppTrack;
import co.calrotor.app.SensorService;
import co.calrotor.app.module.info.DeviceControlActivity;
import co.calrotor.app.module.scan.Device;
import co.calrotor.app.timeutils.TimeUtils;
import co.calrotor.app.webservice.MyWebService;
import co.calrotor.app.webservice.OpenAppCallBack;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Created once when the class loads; getInstance always returns this same object.
     */
    private static BluetoothReceiver sBluetoothReceiver = new BluetoothReceiver();

    public static BluetoothReceiver getInstance() {
        return sBluetoothReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action picks the branch; an action matching none of the four constants is ignored.
        String action = intent.getAction();
        if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
            showMessage(context,"Connected");
            // If a put fails, the stack trace is printed and the event is still tracked with
            // whatever keys were added before the failure.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceId", OpenAppDataHandler.getInstance().getDeviceId());
                jsonObject.put("userId", OpenAppDataHandler.getInstance().getUserId());
                jsonObject.put("connectionState", "Connected");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OpenAppTrack.getInstance().trackEventObject(jsonObject,"connectState");
            // Opens the control screen only after the connected event has been tracked.
            context.startActivity(new Intent(context, DeviceControlActivity.class));
        } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            // The control screen's static instance is non-null only between its onCreate and
            // onDestroy, so this tells whether a connected session is on screen.
            if (DeviceControlActivity.getInstance() != null) {
                showMessage(context,"Disconnected");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("deviceId", OpenAppDataHandler.getInstance().getDeviceId());
                    jsonObject.put("userId", OpenAppDataHandler.getInstance().getUserId());
                    jsonObject.put("connectionState", "Disconnected");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OpenAppTrack.getInstance().trackEventObject(jsonObject,"disconnectState");
                // DeviceControlActivity registers for this action in onCreate; a true
                // connectionState makes it call onBackPressed, which disconnects the service and
                // finishes the screen.
                Intent i = new Intent("broadcastName");
                i.putExtra("connectionState", true);
                context.sendBroadcast(i);

            } else {
                // With no control screen open, a disconnect only produces a retry prompt; nothing
                // is tracked or broadcast.
                Toast.makeText(context, "Press Again To Connect", Toast.LENGTH_SHORT).show();
            }
        } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            // nothing to do once services are discovered
        } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
            // Both extras are read independently, so one intent carrying both produces two
            // separate updates: lock status first, then battery.
            String lockStatus = intent.getStringExtra(BluetoothLeService.EXTRA_DATA_STATUS);
            String restData = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
            // A fresh LogData is assigned before each use, so the status and battery uploads never
            // share an object.
            LogData data = null;
            if (lockStatus != null) {
                data = new LogData();
                data.setLockId(OpenAppDataHandler.getInstance().getDeviceId());
                data.setFlag(lockStatus);
                data.setLatLng(OpenAppDataHandler.getInstance().getLocation());
                // Tracked under the same 'onSlide' name that the control screen passes to
                // trackEventTime when the slider completes.
                OpenAppTrack.getInstance().track("onSlide");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("deviceId", OpenAppDataHandler.getInstance().getDeviceId());
                    jsonObject.put("userId", OpenAppDataHandler.getInstance().getUserId());
                    jsonObject.put("lockFlag", lockStatus);
                    jsonObject.put("userLocation",OpenAppDataHandler.getInstance().getLocation());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OpenAppTrack.getInstance().trackEventObject(jsonObject,"lockStatus");
                // When offline, the reading goes through startServices instead of the web call.
                if (OpenApp.getInstance().hasNetworkConnection()) {
                    MyWebService.getInstance().callUpdateApi(OpenAppDataHandler.getInstance().getUserId(), data).enqueue(new OpenAppCallBack<Device>() {
                        @Override
                        public void onResponse(Call<Device> call, Response<Device> response) {
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                                Device deviceResponse = response.body();
                                // A 2xx reply can still carry a non-success status in its body;
                                // that case is logged with the server's message, and the
                                // comparison ignores case.
                                if (!deviceResponse.getStatus().equalsIgnoreCase("success")) {
                                    Crashlytics.log(Log.ERROR, "CallUpdateApi Lock Status", deviceResponse.getMessage());
                                }
                            }
                            else {
                                // For a non-2xx reply the HTTP reason phrase is logged instead.
                                Crashlytics.log(Log.ERROR, "CallUpdateApi Lock Status", response.message());
                            }
                        }
                    });
                }
                else {
                    startServices(context, data);
                }
            }
            if (restData != null) {
                data = new LogData();
                data.setLockId(OpenAppDataHandler.getInstance().getDeviceId());
                // The raw EXTRA_DATA string gets a percent sign appended, so a value of 87 is sent
                // as 87%.
                data.setBattery(intent.getStringExtra(BluetoothLeService.EXTRA_DATA) + "%");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("deviceId", OpenAppDataHandler.getInstance().getDeviceId());
                    jsonObject.put("userId", OpenAppDataHandler.getInstance().getUserId());
                    jsonObject.put("batteryValue", intent.getStringExtra(BluetoothLeService.EXTRA_DATA) + "%");
                    jsonObject.put("userLocation",OpenAppDataHandler.getInstance().getLocation());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OpenAppTrack.getInstance().trackEventObject(jsonObject,"batteryStatus");
                if (OpenApp.getInstance().hasNetworkConnection()) {
                    MyWebService.getInstance().callUpdateApi(OpenAppDataHandler.getInstance().getUserId(), data).enqueue(new OpenAppCallBack<Device>() {
                        @Override
                        public void onResponse(Call<Device> call, Response<Device> response) {
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                                Device deviceResponse = response.body();
                                if (!deviceResponse.getStatus().equalsIgnoreCase("success")) {
                                    Crashlytics.log(Log.ERROR, "CallUpdateApi Battery Status", deviceResponse.getMessage());
                                }
                            }
                            else {
                                Crashlytics.log(Log.ERROR, "CallUpdateApi Battery Status", response.message());
                            }
                        }
                    });
                }
                else {
                    startServices(context, data);
                }
            }
        }
    }

    private void showMessage(Context context,String message){
        Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
    }

    private void startServices(Context context,LogData data) {
        // Formats the current time as date, 'T', time, then swaps the T for two spaces, so date
        // and time end up separated by two spaces. Only this offline path sets dateTime; posted
        // readings go without it.
        String date = TimeUtils.getDateStringFromDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss").replace("T","  ");
        data.setDateTime(date);
        // The instance is built only to obtain its class for the intent and for the running check.
        SensorService ss = new SensorService(context);
        Intent i = new Intent(context, ss.getClass());
        // startService is called and the started flag set only when no SensorService is running;
        // the reading is queued in either case.
        if (!isMyServiceRunning(ss.getClass(),context)) {
            context.startService(i);
            OpenAppDataHandler.getInstance().setServiceStarted(true);
        }
        OpenAppDataHandler.getInstance().addServiceData(data);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service the system reports and matches by fully qualified class
        // name; the first match ends the search.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", "false");
        return false;
    }
}
