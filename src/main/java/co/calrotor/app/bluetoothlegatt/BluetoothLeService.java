/*
 * Bound service that owns at most one BluetoothGatt. connect() opens the link with mGattCallback,
 * which turns connection, discovery and read results into broadcasts limited to this app's
 * package. Calls must follow the link's order: connect, wait for ACTION_GATT_SERVICES_DISCOVERED,
 * then read or write. Before that the helpers log a warning and do nothing. Unbinding closes the
 * link.
 */
package co.calrotor.app.bluetoothlegatt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Keeps the GATT link to one lock and broadcasts its events to BluetoothReceiver.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * These action strings need only match the IntentFilter that DeviceScanActivity registers for
     * BluetoothReceiver.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /** Lock status text, as the lock reports it. */
    public final static String EXTRA_DATA_STATUS = "com.example.bluetooth.le.EXTRA_DATA_STATUS";
    /** Battery level in percent, as a number. */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /** The lock's own service, its status and command characteristics, and the lock/unlock command. */
    public final static UUID UUID_LOCK_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_LOCK_STATUS = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_LOCK_COMMAND = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The same single byte is written for every lockUnlock call.
     */
    public final static byte[] LOCK_UNLOCK_COMMAND = {0x01};
    /** The standard Battery Service and its Battery Level characteristic. */
    public final static UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * One binder for every client, so all clients share this instance and its single link.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothGatt mBluetoothGatt;

    /**
     * Hands a client in the same process a direct reference, so it can call connect, reads and
     * writes as plain methods.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * The system calls these methods off the main thread; the broadcasts hand the events to
     * receivers, which run on the main thread by default.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts right after connecting; only after it succeeds can
                // getCharacteristic find the lock and battery services.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The BluetoothGatt object is kept after a disconnect; only close() or a new
                // connect() releases it.
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read broadcasts nothing, so listeners simply get no update.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            if (UUID_LOCK_STATUS.equals(characteristic.getUuid())) {
                // Status is read as a string starting at offset 0 of the value.
                intent.putExtra(EXTRA_DATA_STATUS, characteristic.getStringValue(0));
            } else if (UUID_BATTERY_LEVEL.equals(characteristic.getUuid())) {
                // The first byte is read as an unsigned value from 0 to 255 and sent as text; for
                // example, a byte of 75 gives "75".
                intent.putExtra(EXTRA_DATA, String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)));
            }
            // Sent for any other characteristic too, then with no extra set.
            broadcastUpdate(intent);
        }
    };

    private void broadcastUpdate(Intent intent) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onUnbind runs once all clients have unbound, so the lock link ends with the last client.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Connects to the lock with this address, dropping any earlier link. The result is
     * broadcast as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        // getAdapter returns null on devices without Bluetooth.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Closing the old link first stops its callbacks and frees its GATT client before the new
        // one opens.
        close();
        // With autoConnect false, the system makes a direct connection attempt that ends on
        // timeout instead of waiting in the background.
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        // True means the attempt started, not that it succeeded.
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Disconnecting keeps the GATT object, so close() is still needed; the change arrives
            // as ACTION_GATT_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public void readLockStatus() {
        // The result arrives later through onCharacteristicRead, as ACTION_DATA_AVAILABLE carrying
        // EXTRA_DATA_STATUS.
        readCharacteristic(UUID_LOCK_SERVICE, UUID_LOCK_STATUS);
    }

    public void getBattery() {
        // The result arrives later through onCharacteristicRead, as ACTION_DATA_AVAILABLE carrying
        // EXTRA_DATA.
        readCharacteristic(UUID_BATTERY_SERVICE, UUID_BATTERY_LEVEL);
    }

    public void lockUnlock() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(UUID_LOCK_SERVICE, UUID_LOCK_COMMAND);
        if (characteristic != null) {
            characteristic.setValue(LOCK_UNLOCK_COMMAND);
            // mGattCallback has no write handler, so no broadcast follows the write.
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    private void readCharacteristic(UUID service, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(service, characteristicUuid);
        if (characteristic != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Null until the lock is connected and its services are discovered.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        // mBluetoothGatt is null before connect and after close, and getService returns null until
        // discovery has found the service.
        BluetoothGattService gattService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(service);
        if (gattService == null) {
            Log.w(TAG, "Service " + service + " not found");
            return null;
        }
        // Can still be null if the service lacks this characteristic, which is why every caller
        // checks the result.
        return gattService.getCharacteristic(characteristic);
    }
}
