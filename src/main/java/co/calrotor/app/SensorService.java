/*
 * Started service that polls every five seconds on the main thread. When connected, it sends the
 * head of OpenAppDataHandler's queue through the update call and moves straight on to the next
 * record after each accepted one. mUploading keeps at most one request in flight. A rejected or
 * failed record stays at the head and is retried on a later poll.
 */
package co.calrotor.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import co.calrotor.app.bluetoothlegatt.LogData;
import co.calrotor.app.module.scan.Device;
import co.calrotor.app.webservice.MyWebService;
import co.calrotor.app.webservice.OpenAppCallBack;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Uploads the records queued in OpenAppDataHandler while offline, oldest first, once the network
 * is back. A record stays queued until the server accepts it.
 */
public class SensorService extends Service {

    private static final long CHECK_INTERVAL = 5000L;

    /**
     * Main-looper handler, so the poll, mUploading and the upload chain all run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mUploading;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            if (OpenApp.getInstance().hasNetworkConnection()) {
                uploadNext();
            }
            // Reposted on every run, connected or not, so polling continues until onDestroy
            // removes it.
            mHandler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    public SensorService() {
    }

    public SensorService(Context context) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps repeated startService calls from stacking several poll loops.
        mHandler.removeCallbacks(mCheck);
        mHandler.post(mCheck);
        // START_STICKY asks the system to recreate the service if it is killed; the queue lives in
        // process memory and does not survive the process.
        return START_STICKY;
    }

    private void uploadNext() {
        final List<LogData> queue = OpenAppDataHandler.getInstance().getServiceData();
        if (mUploading || queue.isEmpty()) {
            return;
        }
        mUploading = true;
        MyWebService.getInstance().callUpdateApi(OpenAppDataHandler.getInstance().getUserId(), queue.get(0)).enqueue(new OpenAppCallBack<Device>() {
            @Override
            public void onResponse(Call<Device> call, Response<Device> response) {
                super.onResponse(call, response);
                mUploading = false;
                // Only a 2xx reply whose status equals success, ignoring case, removes the record;
                // any other reply leaves it at index 0 for the next poll.
                if (response.isSuccessful() && "success".equalsIgnoreCase(response.body().getStatus())) {
                    queue.remove(0);
                    // Recursing drains the queue back to back instead of sending one record per
                    // five-second poll.
                    uploadNext();
                }
            }

            @Override
            public void onFailure(Call<Device> call, Throwable t) {
                super.onFailure(call, t);
                mUploading = false;
            }
        });
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mCheck);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
