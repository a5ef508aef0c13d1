/*
 * Runs the whole lock flow against Robolectric's Bluetooth, location and network shadows and a
 * MockWebServer. connect() scans, matches scan results to the server's lock list, taps the lock,
 * fakes a GATT connection with lock and battery services, then opens the lock screen from the
 * intent it starts. The tests then feed characteristic values, swipes or disconnects and check the
 * JSON uploads and written commands, always queueing server answers before the action that
 * triggers them.
 */
package co.calrotor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.calrotor.app.bluetoothlegatt.BluetoothLeService;
import co.calrotor.app.bluetoothlegatt.BluetoothReceiver;
import co.calrotor.app.module.info.DeviceControlActivity;
import co.calrotor.app.module.scan.DeviceScanActivity;

import java.time.Duration;
import java.util.UUID;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public class LockFlowTest extends ServerTest {

    private static final String SUCCESS = "{\"status\":\"success\"}";

    private BluetoothDevice lock;
    private BluetoothGatt gatt;
    /**
     * Created per test instance and attached to services in connect(); tests set their values
     * later to imitate readings from the lock.
     */
    private final BluetoothGattCharacteristic status = characteristic(BluetoothLeService.UUID_LOCK_STATUS, BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic command = characteristic(BluetoothLeService.UUID_LOCK_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic battery = characteristic(BluetoothLeService.UUID_BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int property) {
        // Zero permissions: the shadow GATT never checks them.
        return new BluetoothGattCharacteristic(uuid, property, 0);
    }

    /** A logged-in user finds their lock in the scan, taps it and the lock connects. */
    private DeviceControlActivity connect() throws Exception {
        // User id 7 shows up in request paths such as /openapp/list/locks/7 and
        // /openapp/lock/update/7.
        OpenAppDataHandler.getInstance().setUserId("7");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // This last known fix reappears in uploads as "latlng":"1.5,2.5".
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1.5);
        location.setLongitude(2.5);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        lock = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Two scan results: the …99 device is not on the server list, and the server's L2 (…66) is
        // never scanned, so only the lock at …55 makes the list of one.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:99"), null, 0, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(lock, null, 0, 0));
        // Binding to BluetoothLeService returns a real service binder, so the scan screen talks to
        // a working service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        // Queued before the scan screen starts, since it asks for the lock list as it opens.
        answer("{\"status\":\"success\",\"data\":[{\"lock_id\":\"L1\",\"lock_name\":\"Front gate\",\"mac_address\":\"00:11:22:33:44:55\"},"
                + "{\"lock_id\":\"L2\",\"lock_name\":\"Shed\",\"mac_address\":\"00:11:22:33:44:66\"}]}");

        DeviceScanActivity scan = Robolectric.setupActivity(DeviceScanActivity.class);
        // Android hands a registered receiver the context that registered it, Robolectric the sender's.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == BluetoothReceiver.getInstance()) {
                // The wrapper routes every broadcast to the shared receiver with the scan activity
                // as its context.
                wrapper.broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        BluetoothReceiver.getInstance().onReceive(scan, intent);
                    }
                };
            }
        }
        ListView list = scan.findViewById(R.id.scan_lv_devices);
        waitFor(() -> list.getCount() == 1);
        assertEquals("/openapp/list/locks/7", request().getPath());
        // Tapping the only row makes the app open a GATT connection to the lock.
        shadowOf(list).performItemClick(0);

        // The GATT the app opened on tap; its services must be added before the connection change
        // so discovery finds them.
        gatt = shadowOf(lock).getBluetoothGatts().get(0);
        BluetoothGattService lockService = new BluetoothGattService(BluetoothLeService.UUID_LOCK_SERVICE, 0);
        lockService.addCharacteristic(status);
        lockService.addCharacteristic(command);
        BluetoothGattService batteryService = new BluetoothGattService(BluetoothLeService.UUID_BATTERY_SERVICE, 0);
        batteryService.addCharacteristic(battery);
        shadowOf(gatt).addDiscoverableService(lockService);
        shadowOf(gatt).addDiscoverableService(batteryService);
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Delivers the queued connection and discovery callbacks so the app can start the lock
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), next.getComponent().getClassName());
        // The lock screen is built from the app's own intent, which carries the chosen lock.
        return Robolectric.buildActivity(DeviceControlActivity.class, next).setup().get();
    }

    @Test
    public void tappedLockConnectsAndOpensTheLockScreen() throws Exception {
        DeviceControlActivity control = connect();
        assertEquals("Front gate", ((TextView) control.findViewById(R.id.device_name)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) control.findViewById(R.id.device_address)).getText().toString());
    }

    @Test
    public void slideUploadsSwipeAndSendsTheCommand() throws Exception {
        // Queued before the swipe, because completing the slide sends the SWIPE log at once.
        View slide = connect().findViewById(R.id.slideViewRight);
        answer(SUCCESS);
        float y = slide.getHeight() / 2f;
        // x just past the left padding lands on the thumb; SlideView ignores a press further along
        // the track.
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slide.getPaddingLeft() + 1, y, 0));
        // Dragging to the full width drives progress to its maximum, which on release counts as a
        // completed slide.
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, slide.getWidth(), y, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, slide.getWidth(), y, 0));
        // The swipe is logged as lock L1 with flag SWIPE and the stored location.
        assertEquals("{\"lock_id\":\"L1\",\"flag\":\"SWIPE\",\"latlng\":\"1.5,2.5\"}", request().getBody().readUtf8());
        assertArrayEquals(BluetoothLeService.LOCK_UNLOCK_COMMAND, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void statusAndBatteryReadingsAreUploaded() throws Exception {
        connect();
        // The status read returns LOCKED and the battery read returns 85, written as one unsigned
        // byte.
        status.setValue("LOCKED");
        battery.setValue(85, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        answer(SUCCESS);
        answer(SUCCESS);
        // By two seconds of looper time the status update has been posted with flag LOCKED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecordedRequest update = request();
        assertEquals("/openapp/lock/update/7", update.getPath());
        assertEquals("{\"lock_id\":\"L1\",\"flag\":\"LOCKED\",\"latlng\":\"1.5,2.5\"}", update.getBody().readUtf8());
        // One more second brings the battery upload, the 85 sent as the text "85%".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("{\"battery\":\"85%\",\"lock_id\":\"L1\"}", request().getBody().readUtf8());
    }

    @Test
    public void offlineReadingIsQueuedAndUploadedOnceOnline() throws Exception {
        OpenAppDataHandler.getInstance().setUserId("7");
        OpenAppDataHandler.getInstance().setDevice("L1", "Front gate", "00:11:22:33:44:55");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the phone as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BluetoothReceiver.getInstance().onReceive(app, new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_DATA, "85"));
        // An offline reading starts SensorService and queues the reading with its time instead of
        // uploading.
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        String queued = OpenAppDataHandler.getInstance().getServiceData().get(0).getDateTime();
        // The queued time has the form 2024-01-31  09:05:07, with two spaces between date and
        // time.
        assertTrue(queued, queued.matches("\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d"));

        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // While still offline the service sends nothing.
        assertEquals(0, server.getRequestCount());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        answer(SUCCESS);
        // Once online, five seconds of looper time let the service upload the queued reading,
        // keeping its original datetime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("{\"battery\":\"85%\",\"lock_id\":\"L1\",\"datetime\":\"" + queued + "\"}", request().getBody().readUtf8());
        // A successful upload removes the reading from the queue.
        waitFor(() -> OpenAppDataHandler.getInstance().getServiceData().isEmpty());
        service.destroy();
    }

    @Test
    public void lockScreenWithoutTheServiceStillOpensAndCloses() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        // The lock list call fails, so the scan screen shows nothing to tap.
        answer("{\"status\":\"fail\"}");
        Robolectric.setupActivity(DeviceScanActivity.class);
        // Disconnecting the service leaves the lock screen to start with no service and no lock
        // chosen.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        DeviceControlActivity control = Robolectric.setupActivity(DeviceControlActivity.class);
        // Runs three seconds of delayed work on the lock screen without a service; it must not
        // crash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        control.onBackPressed();
        assertTrue(control.isFinishing());
    }

    @Test
    public void disconnectClosesTheLockScreen() throws Exception {
        DeviceControlActivity control = connect();
        // A disconnect from the lock closes the lock screen and the app's GATT connection.
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(control.isFinishing());
        assertFalse(shadowOf(gatt).isConnected());
    }
}
