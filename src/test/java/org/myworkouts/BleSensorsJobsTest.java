/*
 * Robolectric tests of the Bluetooth LE sensor screens and service: the settings preferences,
 * choosing a sensor from a scan, recording heart rate from GATT notifications, and the setup page
 * that embeds the settings. Each test first sets up the phone with phone, then either shows a
 * fragment in a bare activity or builds BleService directly. A chosen sensor is stored in the app
 * preferences as address and name joined by a tab, and BleService reads it from the settings it is
 * given. The recorder's session and state are static, so endSession clears them after each test.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import app.bluetooth.BleDeviceTypes;
import app.bluetooth.BleScanFragment;
import app.bluetooth.BleSettingsFragment;
import app.data.PowerReading;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Stopwatch;
import app.data.WorkoutInit;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.setup.SetupBleSensorsFragment;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.bluetooth.BleDevicePreference;
import com.goebl.myworkouts.bluetooth.BleService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth LE sensor jobs: settings, the sensor scan, the sensor service and the setup page. */
@RunWith(RobolectricTestRunner.class)
public class BleSensorsJobsTest {

    /**
     * A fixed address, so the stored preference and the GATT device can both be compared with it.
     */
    private static final String HRM_ADDRESS = "AA:BB:CC:DD:EE:01";

    private final MyWorkoutsApp app = MyWorkoutsApp.instance;

    @After
    public void endSession() {
        // The service test puts a running session into the shared recorder; clearing it keeps
        // later tests from recording into it.
        WorkoutRecorder.instance.session = null;
        WorkoutRecorder.instance.state = Stopwatch.State.NOT_STARTED;
    }

    /** The phone: Bluetooth LE present (or not), Bluetooth on, location permission granted. */
    private void phone(boolean ble) {
        // With ble false the settings screen shows the not-supported entry instead of the sensor
        // preferences.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static AppCompatActivity host() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme);
        return host;
    }

    private static <F extends Fragment> F show(AppCompatActivity host, F fragment) {
        // replace, not add, so a second call swaps the fragment shown in the same host.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        // Runs the work posted while the fragment was created, so summaries and dialogs are ready
        // to be checked.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void bleSettingsScreen() {
        phone(true);
        BleSettingsFragment settings = show(host(), new BleSettingsFragment());
        BleDevicePreference hrm = settings.findPreference("bleHrmDevice");
        assertEquals("HRM", hrm.deviceType);
        assertEquals("No sensor chosen", hrm.getSummary().toString());
        assertEquals("Used while recording", settings.findPreference("bleHrmEnabled").getSummary().toString());
        // With nothing stored, the wheel size shows 2095 mm, both in mm and in cm.
        assertEquals("2095 mm (209.5 cm)", settings.findPreference("bleSpdWheelCF").getSummary().toString());
        assertTrue(((SwitchPreference) settings.findPreference("bluetoothEnabled")).isChecked());
        assertNotNull(settings.findPreference("bleAbout"));

        phone(false);
        // Without LE support the same screen shows the bleNotSupported entry and has no device
        // choice.
        BleSettingsFragment none = show(host(), new BleSettingsFragment());
        assertNotNull(none.findPreference("bleNotSupported"));
        assertNull(none.findPreference("bleHrmDevice"));
    }

    @Test
    public void scanForSensorStoresTheChosenOne() {
        phone(true);
        // a heart-rate belt in reach: it advertises the heart rate service
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice belt = adapter.getRemoteDevice(HRM_ADDRESS);
        shadowOf(belt).setName("HRM Pro");
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 3, 0x0d, 0x18});
        // The result is queued on the shadow scanner, so a scan started later reports the belt.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(belt, record, -60, 0));

        BleSettingsFragment settings = show(host(), new BleSettingsFragment());
        BleDevicePreference hrm = settings.findPreference("bleHrmDevice");
        // Clicking the device preference opens the scan dialog under the tag BLE_FRAGMENT_TAG.
        hrm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BleScanFragment scan = (BleScanFragment) settings.getParentFragmentManager().findFragmentByTag("BLE_FRAGMENT_TAG");
        RecyclerView list = scan.getDialog().findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("HRM Pro", ((TextView) row.itemView.findViewById(R.id.device_name)).getText().toString());
        // Choosing the row stores the device, updates the summary and closes the dialog.
        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored value is address, tab and name; the summary shows the name, then the address
        // in brackets.
        assertEquals(HRM_ADDRESS + "\tHRM Pro", app.getAppPreferences().getString("bleHrmDevice", null));
        assertEquals("HRM Pro [" + HRM_ADDRESS + "]", hrm.getSummary().toString());
        assertFalse(scan.isAdded());
    }

    @Test
    public void bleServiceRecordsTheChosenHeartRateSensor() {
        phone(true);
        SharedPreferences prefs = app.getAppPreferences();
        // The preference uses the same address, tab and name form that the scan stores.
        prefs.edit().putBoolean("bleHrmEnabled", true).putString("bleHrmDevice", HRM_ADDRESS + "\tHRM Pro").commit();
        WorkoutPrefs settings = app.createSettings();
        SessionSensors session = new SessionSensors(settings, new WorkoutInit());
        // The session needs a start time; putting it into the static recorder with RUNNING state
        // makes it the one the service records into.
        session.startSession(System.currentTimeMillis());
        WorkoutRecorder.instance.session = session;
        WorkoutRecorder.instance.state = Stopwatch.State.RUNNING;

        // the recording binds the service and hands it the settings
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With HRM enabled, applySettings opens a GATT connection to the stored address in the
        // first sensor slot.
        service.applySettings(settings);
        shadowOf(Looper.getMainLooper()).idle();
        BleService.GattSensor sensor = service.sensors.sensors[0];
        BluetoothGatt gatt = sensor.gatt;
        assertEquals(HRM_ADDRESS, gatt.getDevice().getAddress());

        // the belt connects and offers its heart rate measurement
        BluetoothGattService hr = new BluetoothGattService(BleDeviceTypes.HR_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BleDeviceTypes.HRM_MEASUREMENT_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(BleDeviceTypes.DESCRIPTOR_MEASUREMENT_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        hr.addCharacteristic(measurement);
        // The shadow GATT will report this service on discovery and allow notifications on the
        // measurement.
        shadowOf(gatt).addDiscoverableService(hr);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        // The connection report starts the service's setup; idleFor runs the tasks posted up to
        // 200 ms ahead, until the notify characteristic is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(sensor.isConnected());
        assertEquals(measurement, sensor.notifyCharacteristic);

        measurement.setValue(new byte[]{0x00, 72});
        // The notification is delivered through the callback the service registered on the GATT.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);

        PowerReading heartRate = (PowerReading) session.sensorModules.get(SensorType2.HRM).sink;
        assertEquals(72, heartRate.power);
        assertTrue(session.sensorModules.get(SensorType2.HRM).lastTimestamp > 0);   // into the history too
    }

    @Test
    public void setupPageForBleSensors() {
        phone(true);
        AppCompatActivity host = host();
        show(host, new SetupBleSensorsFragment());
        assertEquals("Bluetooth sensors", ((TextView) host.findViewById(R.id.title)).getText().toString());
        Fragment page = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The setup page hosts BleSettingsFragment as a child in R.id.fragment_host, so it is
        // looked up through the child fragment manager.
        BleSettingsFragment content = (BleSettingsFragment) page.getChildFragmentManager().findFragmentById(R.id.fragment_host);
        assertNotNull(content.findPreference("bleHrmDevice"));
        assertNull(content.findPreference("bleAbout"));              // no help link inside the setup
    }
}
