/*
 * Scan screen that joins three asynchronous sources: the lock list call fills mLocks, the BLE scan
 * reports nearby devices, and the bound BluetoothLeService connects. startScan runs only when the
 * list is loaded, the permissions are granted and Bluetooth is on, so the list callback, the
 * permission result and onResume each retry it. Scan hits are matched by upper-case MAC against
 * mLocks. A tap stores the lock, stops scanning and connects. The static instance lets other code
 * reach the service through getServices while this screen exists.
 */
package co.calrotor.app.module.scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import co.calrotor.app.OpenAppDataHandler;
import co.calrotor.app.R;
import co.calrotor.app.bluetoothlegatt.BluetoothLeService;
import co.calrotor.app.bluetoothlegatt.BluetoothReceiver;
import co.calrotor.app.webservice.MyWebService;
import co.calrotor.app.webservice.OpenAppCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Lists the user's locks that a BLE scan finds; a tap connects to the lock through
 * BluetoothLeService, and BluetoothReceiver opens the lock screen once it is connected.
 */
public class DeviceScanActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Android 12 and later need the Bluetooth scan and connect runtime permissions as well as
     * location; older versions need only fine location for BLE scanning.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no scan screen
     * exists.
     */
    private static DeviceScanActivity sDeviceScanActivity;

    private BluetoothLeService mBluetoothLeService;
    private BluetoothAdapter mBluetoothAdapter;
    /** The user's locks by upper-case MAC address; null until the list call answers. */
    private Map<String, DataItem> mLocks;
    /**
     * Row i of mFoundLocksAdapter always shows element i here, because both lists are only ever
     * appended together.
     */
    private final List<DataItem> mFoundLocks = new ArrayList<>();
    private ArrayAdapter<String> mFoundLocksAdapter;
    private boolean mScanning;

    public static DeviceScanActivity getInstance() {
        return sDeviceScanActivity;
    }

    public BluetoothLeService getServices() {
        // Null until the service connection completes, and again after it drops.
        return mBluetoothLeService;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // mLocks is non-null here because a scan only starts after the list call has filled
            // it; upper-casing matches the scanner's address to the keys.
            DataItem lock = mLocks.get(result.getDevice().getAddress().toUpperCase(Locale.US));
            // A scan reports the same device many times; mLocks returns the same DataItem object
            // each time, so contains keeps each lock to one row.
            if (lock != null && !mFoundLocks.contains(lock)) {
                mFoundLocks.add(lock);
                // Each row shows the lock name above its MAC address.
                mFoundLocksAdapter.add(lock.getLockName() + "\n" + lock.getMacAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        sDeviceScanActivity = this;
        mFoundLocksAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.scan_lv_devices);
        listView.setAdapter(mFoundLocksAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataItem lock = mFoundLocks.get(position);
                // Upper-cased because BluetoothAdapter.getRemoteDevice rejects addresses written
                // in lower case.
                String address = lock.getMacAddress().toUpperCase(Locale.US);
                OpenAppDataHandler.getInstance().setDevice(lock.getLockId(), lock.getLockName(), address);
                // The scan stops before connecting, so no rows are added after the tap.
                stopScan();
                // If the service is not bound yet, the tap only stores the lock and stops the
                // scan; no connection is made.
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.connect(address);
                }
            }
        });
        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        // The shared BluetoothReceiver gets the service's broadcasts while this screen exists;
        // onDestroy unregisters the same instance.
        registerReceiver(BluetoothReceiver.getInstance(), filter);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);

        if (!hasPermissions()) {
            // The answer comes to onRequestPermissionsResult, which retries the scan.
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
        // Loaded even while the permission request is pending; startScan waits for both.
        loadLocks();
    }

    private void loadLocks() {
        MyWebService.getInstance().callListApi(OpenAppDataHandler.getInstance().getUserId()).enqueue(new OpenAppCallBack<Device>() {
            @Override
            public void onResponse(Call<Device> call, Response<Device> response) {
                super.onResponse(call, response);
                Device device = response.body();
                // A missing body or any other status shows a toast and leaves mLocks null, so no
                // scan starts until the screen is created again.
                if (device != null && device.getStatus().equalsIgnoreCase("success")) {
                    mLocks = new HashMap<>();
                    for (DataItem lock : device.getData()) {
                        // Keys are upper-cased so scan results match whatever letter case the
                        // server uses; for a duplicate MAC, the last lock wins.
                        mLocks.put(lock.getMacAddress().toUpperCase(Locale.US), lock);
                    }
                    startScan();
                } else {
                    Toast.makeText(DeviceScanActivity.this, device == null ? response.message() : device.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans once the user's locks are known and the permissions granted; asks to turn Bluetooth on
     * when it is off.
     */
    @SuppressLint("MissingPermission")
    private void startScan() {
        // mScanning stops a second call from registering the same scan callback twice.
        if (mScanning || mLocks == null || !hasPermissions()) {
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // Returns without scanning; when the enable dialog closes, onResume calls startScan
            // again.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Takes the first enabled provider that has a cached fix and stores it as "lat,lng"; if
        // none has a fix, the stored location is left unchanged.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                OpenAppDataHandler.getInstance().setLocation(location.getLatitude() + "," + location.getLongitude());
                break;
            }
        }
        mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        // Set only after the scan starts, so stopScan never stops a scan that was not started.
        mScanning = true;
    }

    @SuppressLint("MissingPermission")
    private void stopScan() {
        if (mScanning) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            mScanning = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // startScan rechecks every permission, so a denial just leaves scanning off.
        startScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onPause() {
        // Stopping here keeps the scan from running while the screen is hidden; onResume restarts
        // it.
        stopScan();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering and unbinding pair with the register and bind in onCreate; the unbind lets
        // the service's onUnbind close the lock link.
        unregisterReceiver(BluetoothReceiver.getInstance());
        unbindService(mServiceConnection);
        sDeviceScanActivity = null;
        super.onDestroy();
    }
}
