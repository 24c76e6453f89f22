/*
 * Runs a bound, sticky background service that keeps Bluetooth LE links to a heart-rate sensor and
 * two cycling speed/cadence sensors, and turns their GATT notifications into samples for
 * WorkoutRecorder. Each GattSensor follows this cycle: connect (with a background scan), discover
 * services, request a read and notifications, receive data in onDataArrived, then close and
 * reconnect after a disconnect. Most state changes are posted to one Handler on the main looper.
 * The GATT callback sets the state and error code and schedules the next step there. applySettings
 * compares the workout's wanted devices with each sensor's connection state and schedules connect,
 * disconnect or shutdown. The cycling sensor decodes wrapping wheel and crank counters into speed,
 * distance and cadence.
 */
package com.goebl.myworkouts.bluetooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.analytics.AnalyticsTracker;
import app.bluetooth.BleBgScanner;
import app.bluetooth.BleDevice;
import app.bluetooth.BleDeviceTypes;
import app.data.CadenceSample;
import app.data.Counter;
import app.data.PowerReading;
import app.data.SampleHistory;
import app.data.SensorType;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.SpeedSample;
import app.data.Stopwatch;
import app.data.WorkoutRecorder;
import app.data.WorkoutSummary;
import app.about.AppRateHelper;
import app.log.EventLog;
import app.workout.support.AnalyticsEvent;

import pub.devrel.easypermissions.EasyPermissions;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Service exposing itself through LocalBinder; all sensor objects are inner classes that share its
 * adapter, handler and wheel circumference.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleService extends Service {

    private static final String TAG = "demo-BleSvc";
    /**
     * Delays in milliseconds: 100 ms between GATT steps, 600 ms before the refresh call after
     * status 133, and 3000 ms before a reconnect attempt.
     */
    private static final long DELAY_NEXT_CALL = 100L;
    private static final long DELAY_UNKNOWN_ERROR = 600L;
    private static final long DELAY_LAST_TRY = 3000L;
    /**
     * Each background scan is stopped 28 seconds after it starts.
     */
    private static final long SCAN_DURATION = 28000L;
    /**
     * Once a sensor's disconnect count reaches this value, no further reconnect is scheduled.
     */
    private static final int MAX_TRY_TO_RECONNECT = 20;
    /**
     * Computed cadence values above this are clamped to it before they are stored.
     */
    private static final double MAX_CAD_RPM = 210.0d;

    /**
     * Returned from onBind so that clients in the same process can get the service instance
     * directly.
     */
    public final IBinder binder = new LocalBinder();
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Created in onCreate on the main looper; connect, disconnect, shutdown and follow-up GATT
     * steps run through it.
     */
    public Handler handler;
    /**
     * Stays null until initialize succeeds on the handler, so callers must check it before
     * touching sensors.
     */
    public SensorSet sensors;
    /**
     * Copied from the workout in applySettings and multiplied by wheel revolutions to get
     * distance.
     */
    public int wheelCircumference;

    /**
     * Only ERROR and WARN levels also go to logcat; every level, INFO included, goes to
     * EventLog.DEFAULT.
     */
    public void log(EventLog.Level level, String text) {
        switch (level) {
            case ERROR:
                Log.e(TAG, text);
                break;
            case WARN:
                Log.w(TAG, text);
                break;
        }
        EventLog.DEFAULT.log(level, text);
    }

    /**
     * Acts only when the wanted state (enabled and a parsed device other than EMPTY) differs from
     * isConnected(). Unwanted sensors are shut down. A wanted sensor that still reports
     * STATE_CONNECTED with a nonzero error code is disconnected, and the disconnect callback then
     * reconnects it after DELAY_LAST_TRY. Any other wanted sensor is connected if it never tried
     * before or tried within the last 30 seconds.
     */
    public void applySettings(WorkoutSummary workout) {
        this.wheelCircumference = workout.getBleSpdWheelCF();
        BleDevice devHr = BleDevice.parse(workout.getBleHrmDevice());
        boolean wantHr = workout.isBleHrmEnabled() && devHr != BleDevice.EMPTY;
        if (this.sensors != null) {
            // Slot 0 of SensorSet always holds the HeartRateSensor, so this cast matches the
            // constructor's order.
            HeartRateSensor hrs = (HeartRateSensor) this.sensors.sensors[0];
            // only act when the wanted state differs from the current one
            if (wantHr != hrs.isConnected()) {
                if (!wantHr) {
                    hrs.shutdownLater();
                } else {
                    hrs.device = devHr;
                    hrs.shuttingDown = false;
                    // If the state is STATE_CONNECTED while isConnected() is false, errorCode must
                    // be nonzero, so the link is dropped to force a fresh connect through the
                    // disconnect callback.
                    if (hrs.state == STATE_CONNECTED) {
                        hrs.disconnectLater();
                    } else {
                        // Example: lastConnectTime 10000 and the current time 35000 gives 40000 >
                        // 35000, so a connect is scheduled; at 41000 it is not.
                        if ((hrs.lastConnectTime == 0) || ((hrs.lastConnectTime + 30000L) > System.currentTimeMillis())) {
                            hrs.connectLater();
                        } // else give up because too much time elapsed
                    }
                }
            }
        }

        BleDevice devCsc = BleDevice.parse(workout.getBleCadDevice());
        boolean wantCsc = workout.isBleCadEnabled() && devCsc != BleDevice.EMPTY;
        if (this.sensors != null) {
            // Slot 1 is the CAD sensor; the S_C sensor in slot 2 is not changed by applySettings.
            CyclingSpeedCadenceSensor cadVis = (CyclingSpeedCadenceSensor) this.sensors.sensors[1];
            if (wantCsc != cadVis.isConnected()) {
                if (!wantCsc) {
                    cadVis.shutdownLater();
                } else {
                    cadVis.device = devCsc;
                    cadVis.shuttingDown = false;
                    if (cadVis.state == STATE_CONNECTED) {
                        cadVis.disconnectLater();
                    } else {
                        if ((cadVis.lastConnectTime == 0) || ((cadVis.lastConnectTime + 30000L) > System.currentTimeMillis())) {
                            cadVis.connectLater();
                        } // else give up because too much time elapsed
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so posted work runs on the main thread and not on the caller's
        // thread.
        this.handler = new Handler(Looper.getMainLooper());

        // Initialization runs posted, so sensors is still null right after onCreate returns; if
        // initialize fails, it stays null.
        this.handler.post(() -> {
            if (BleService.this.initialize()) {
                BleService.this.sensors = new SensorSet();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The shutdown is posted and runs after super.onDestroy, through each sensor's own posted
        // shutdown.
        this.handler.post(() -> {
            if (BleService.this.sensors != null) {
                BleService.this.sensors.shutdown();
            }
        });
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // called when all clients have disconnected from this service.
        if (this.sensors != null) {
            // close all connections
            for (GattSensor sensor : this.sensors.sensors) {
                // Each sensor marks itself shutting down, which suppresses reconnects when its
                // disconnect callback arrives.
                sensor.shutdownLater();
            }
        }
        return super.onUnbind(intent);
    }

    /**
     * Caches the BluetoothManager across calls but fetches the adapter again each time; returns
     * false when either service or adapter is missing.
     */
    public final boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                log(EventLog.Level.ERROR, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            log(EventLog.Level.ERROR, "Unable to obtain BluetoothAdapter.");
            return false;
        }
        // Any exception from cancelDiscovery is only logged; initialization still reports success.
        try {
            this.bluetoothAdapter.cancelDiscovery();
        } catch (Exception e) {
            log(EventLog.Level.ERROR, "BLE: cancel discovery failed.");
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent is not inspected.
        return START_STICKY;
    }

    /**
     * In-process binder; getService hands out the service object itself.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * Fixed set of three sensors whose order (HRM, CAD, S_C) applySettings relies on by index.
     */
    public class SensorSet {
        public final GattSensor[] sensors = new GattSensor[3];

        public SensorSet() {
            sensors[0] = new HeartRateSensor();
            sensors[1] = new CyclingSpeedCadenceSensor(SensorType.CAD);
            sensors[2] = new CyclingSpeedCadenceSensor(SensorType.S_C);
        }

        public void shutdown() {
            for (GattSensor sensor : sensors) {
                sensor.shutdownLater();
            }
        }
    }

    /**
     * STATE_CONNECTED shares the value of BluetoothProfile.STATE_CONNECTED, which the GATT
     * callback stores, so both paths compare equal; the other two mark a requested disconnect and
     * a closed GATT.
     */
    final static int STATE_CONNECTED = 2;
    final static int STATE_SHUTDOWN = 3;
    final static int STATE_CLOSED = 4;

    /**
     * Base for one remote sensor: owns its BluetoothGatt, a background scanner and the connection
     * bookkeeping, while subclasses decode the measurement characteristic in onDataArrived.
     */
    public abstract class GattSensor {
        public final SensorType deviceType;
        public BleDevice device;
        public UUID serviceUuid;
        public UUID characteristicUuid;
        public volatile BluetoothGatt gatt;
        /**
         * Holds either a BluetoothProfile state or one of the service's constants; volatile
         * because the GATT callback and handler tasks both write it.
         */
        public volatile int state = BluetoothProfile.STATE_DISCONNECTED;
        public int errorCode = 0; // 0=OK, 1=disconnected, 2=discoveredFailed, 3=cannotConnectGatt, 4=bleDeviceNotFound, 5=serviceCharaNotFound, 6=noBluetoothAdapter
        /**
         * Once true, connect() and startScan() return early for this sensor, until applySettings
         * enables the sensor again and sets it back to false.
         */
        public volatile boolean shuttingDown = false;
        /**
         * Remembers the characteristic with notifications turned on, so that a later
         * requestUpdates can turn them off before a read.
         */
        public BluetoothGattCharacteristic notifyCharacteristic;
        /**
         * Set on each connect attempt and read by applySettings for its 30-second window.
         */
        public long lastConnectTime;
        /**
         * Increased on each disconnect that is not a shutdown; it caps reconnect attempts.
         */
        public int reconnectAttempts = 0;

        /**
         * Chooses the GATT service and measurement characteristic from the type; CAD and S_C share
         * the cycling speed and cadence pair.
         */
        public GattSensor(SensorType deviceType) {
            this.deviceType = deviceType;

            switch (deviceType) {
                case CAD:
                case S_C:
                    this.serviceUuid = BleDeviceTypes.CSC_SERVICE_UUID;
                    this.characteristicUuid = BleDeviceTypes.CSC_MEASUREMENT_UUID;
                    break;
                case HRM:
                    this.serviceUuid = BleDeviceTypes.HR_SERVICE_UUID;
                    this.characteristicUuid = BleDeviceTypes.HRM_MEASUREMENT_UUID;
                    break;
                // Any other type throws at construction, so a sensor always has both UUIDs set.
                default:
                    Log.e(TAG, "unsupported deviceType: " + deviceType);
                    throw new IllegalStateException(TAG + "-udt-" + deviceType);
            }
        }

        /**
         * Called from the GATT callback thread with a successfully read or notified
         * characteristic.
         */
        public abstract void onDataArrived(BluetoothGattCharacteristic characteristic);

        /**
         * Order matters: the scan starts before the adapter check, so it runs even when connecting
         * fails. An existing GATT is reused via gatt.connect(). Otherwise a new direct connection
         * (autoConnect false) is opened, which resets errorCode to 0.
         */
        public final void connect() {
            if (shuttingDown) {
                return;
            }
            // start background scan if permission is given
            if (EasyPermissions.hasPermissions(BleService.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                startScan();
            }

            if (BleService.this.bluetoothAdapter == null) {
                Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
                this.errorCode = 6;
                return;
            }
            // Reuse path: a refused gatt.connect() leaves the sensor disconnected with error code
            // 3.
            if (null != this.gatt) {
                if (this.gatt != null && this.gatt.connect()) {
                    this.lastConnectTime = System.currentTimeMillis();
                    this.state = BluetoothProfile.STATE_CONNECTING;
                } else {
                    this.state = BluetoothProfile.STATE_DISCONNECTED;
                    this.errorCode = 3;
                }
                return;
            }

            // The stored device address is resolved through the adapter; a null result sets error
            // code 4.
            final BluetoothDevice bleDevice = BleService.this.bluetoothAdapter.getRemoteDevice(this.device.address);
            if (bleDevice == null) {
                Log.w(TAG, "Device not found - unable to connect");
                log(EventLog.Level.WARN, new StringBuilder().append("Bluetooth LE device not found: ").append(this.device.name).toString());
                this.state = BluetoothProfile.STATE_DISCONNECTED;
                this.errorCode = 4;
                return;
            }
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, the LE transport is requested explicitly.
                this.gatt = bleDevice.connectGatt(BleService.this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                this.gatt = bleDevice.connectGatt(BleService.this, false, gattCallback);
            }
            // The state stays CONNECTING until onConnectionStateChange reports the outcome.
            this.lastConnectTime = System.currentTimeMillis();
            this.state = BluetoothProfile.STATE_CONNECTING;
            this.errorCode = 0;
        }

        /**
         * Does nothing without an adapter or GATT; otherwise the actual DISCONNECTED state is set
         * later by the callback.
         */
        public final void disconnect() {
            if (BleService.this.bluetoothAdapter == null || this.gatt == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }
            // Set before the call, so that isConnected() and applySettings no longer see
            // STATE_CONNECTED while the disconnect is pending.
            this.state = STATE_SHUTDOWN;
            this.gatt.disconnect();
        }

        /**
         * After using a given BLE device, the app must call this method to ensure resources are
         * released properly.
         */
        public final void closeGatt() {
            if (this.gatt == null) {
                return;
            }
            try {
                this.gatt.close();
            } catch (Exception e) {
                Log.w(TAG, "gatt.close failed", e);
            }
            // Clearing the reference makes the next connect() build a new GATT via connectGatt
            // instead of reusing this one.
            this.gatt = null;
            this.state = STATE_CLOSED;
            stopScan();
        }

        /**
         * Enables or disables notification on a give characteristic.
         *
         * @param characteristic Characteristic to act on.
         * @param enabled        If true, enable notification.  False otherwise.
         */
        public final void setNotify(BluetoothGattCharacteristic characteristic, boolean enabled) {
            // Returns quietly without a GATT or when the local notification switch is refused.
            if (this.gatt == null) return;
            if (!this.gatt.setCharacteristicNotification(characteristic, enabled)) {
                Log.w(TAG, "unable to set charNtf");
                return;
            }
            if (BleDeviceTypes.HRM_MEASUREMENT_UUID.equals(characteristic.getUuid())
                    || BleDeviceTypes.CSC_MEASUREMENT_UUID.equals(characteristic.getUuid())) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleDeviceTypes.DESCRIPTOR_MEASUREMENT_UUID);
                if (descriptor == null) {
                    Log.w(TAG, "descriptor null");
                    return;
                }
                // For the heart-rate and CSC measurement characteristics, the remote sensor must
                // also get the enable value in its descriptor before it sends notifications.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!this.gatt.writeDescriptor(descriptor)) {
                    Log.w(TAG, "unable to write ntf-descriptor");
                }
            }
        }

        /**
         * Runs on the handler after service discovery. It looks up the configured service and
         * characteristic, asks for a read if the characteristic is readable and turns on
         * notifications if it can notify. Results come back through onCharacteristicRead and
         * onCharacteristicChanged into onDataArrived.
         */
        public final void requestUpdates() {
            // always try to read and try to listen
            StringBuilder sb = new StringBuilder();
            sb.append("requestSensorUpdates ");
            sb.append(this.deviceType);
            sb.append(" ");
            sb.append(this.device);
            sb.toString();
            if (this.gatt == null) return;
            BluetoothGattService service = this.gatt.getService(serviceUuid);
            BluetoothGattCharacteristic characteristic = null;
            if (service != null) {
                characteristic = service.getCharacteristic(characteristicUuid);
            }
            // A device without the expected service or characteristic gets error code 5 and is
            // shut down, so no reconnect follows.
            if (characteristic == null) {
                Log.w(TAG, this.device + " does not provide service/chara " + serviceUuid + "/" + characteristicUuid);
                this.errorCode = 5;
                shutdownLater();
                return;
            }
            // Notifications on the previous characteristic are switched off before the read
            // request.
            if ((BluetoothGattCharacteristic.PROPERTY_READ & characteristic.getProperties()) > 0) {
                if (this.notifyCharacteristic != null) {
                    setNotify(this.notifyCharacteristic, false);
                    this.notifyCharacteristic = null;
                }
                this.gatt.readCharacteristic(characteristic);
            }
            // The characteristic is stored before setNotify, so that the next requestUpdates can
            // switch it off.
            if ((BluetoothGattCharacteristic.PROPERTY_NOTIFY & characteristic.getProperties()) > 0) {
                this.notifyCharacteristic = characteristic;
                setNotify(characteristic, true);
            }
        }

        /**
         * Implements callback methods for GATT events that the app cares about.  For example,
         * connection change and services discovered.
         */
        @SuppressWarnings("FieldCanBeLocal")
        public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                final EventLog.Level INFO = EventLog.Level.INFO;
                // A connection that arrives after shutdown was requested is dropped at once
                // instead of proceeding to discovery.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (shuttingDown) {
                        disconnectLater();
                        return;
                    }
                    GattSensor.this.state = BluetoothProfile.STATE_CONNECTED;
                    GattSensor.this.errorCode = 0; // is connected
                    StringBuilder sb = new StringBuilder();
                    sb.append("Connected to GATT server: ");
                    sb.append(GattSensor.this.device);
                    sb.toString();
                    log(INFO, new StringBuilder().append("Bluetooth LE device connected: ").append(GattSensor.this.device.name).toString());
                    // Attempts to discover services after successful connection.
                    handler.postDelayed(() -> {
                        // The GATT may already have been closed and nulled during the 100 ms
                        // delay, hence the check.
                        if (GattSensor.this.gatt != null) {
                            GattSensor.this.gatt.discoverServices();
                        }
                    }, DELAY_NEXT_CALL);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Every disconnect sets error code 1 and schedules closeGatt after 100 ms. A
                    // reconnect follows only when the sensor is not shutting down and the attempt
                    // cap has not been reached.
                    GattSensor.this.state = BluetoothProfile.STATE_DISCONNECTED;
                    StringBuilder sb = new StringBuilder();
                    sb.append("Disconnected from GATT server: ");
                    sb.append(GattSensor.this.device);
                    sb.toString();
                    GattSensor.this.errorCode = 1;
                    getService().log(INFO,
                            new StringBuilder().append("Bluetooth LE device disconnected: ")
                                    .append(GattSensor.this.device.name)
                                    .append(" (status=").append(status)
                                    .append(")")
                                    .append(shuttingDown ? " shutdown" : "")
                                    .toString()
                    );
                    // release the gatt before any reconnect
                    getService().handler.postDelayed(() -> GattSensor.this.closeGatt(), DELAY_NEXT_CALL);
                    if (shuttingDown) return;
                    // Pre-increment: the 20th disconnect returns here, so at most 19 reconnects
                    // are scheduled.
                    if (++reconnectAttempts >= MAX_TRY_TO_RECONNECT) return;
                    // For status 133 the GATT passed to this callback is refreshed 600 ms later,
                    // after the 100 ms closeGatt has already run.
                    if (status == 133) {
                        // clear the device cache of the gatt via the hidden refresh method
                        getService().handler.postDelayed(() -> {
                            try {
                                final String GATT_NAME = "refresh";
                                // The refresh method is looked up by reflection and made
                                // accessible; any failure is only logged.
                                Method method = BluetoothGatt.class.getDeclaredMethod(GATT_NAME);
                                if (!method.isAccessible()) {
                                    method.setAccessible(true);
                                }
                                method.invoke(gatt);
                            } catch (Exception e) {
                                Log.w(TAG, "gatt.refresh failed e=" + e);
                            }
                        }, DELAY_UNKNOWN_ERROR);
                        // Reports on attempts 5, 10 and 15; attempt 20 has already returned above.
                        if (reconnectAttempts % 5 == 0) {
                            // report 133 error from time to time
                            getService().handler.postDelayed(() -> {
                                try {
                                    AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.Error, "BLE_133");
                                    AppRateHelper.incrementLaunchCount(BleService.this, -1);
                                } catch (Exception ignore) {
                                    // just ignore tracking problems
                                }
                            }, DELAY_NEXT_CALL);
                        }
                    }
                    // Every allowed disconnect ends here, retrying through connectLater after 3000
                    // ms.
                    BleService.this.handler.postDelayed(() -> GattSensor.this.connectLater(), DELAY_LAST_TRY);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // On success the request for data is posted to the handler and scanning stops; on
                // failure only error code 2 is set.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    GattSensor.this.errorCode = 0;
                    getService().handler.post(GattSensor.this::requestUpdates);
                    GattSensor.this.stopScan(); // because we've got the gatt service
                } else {
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                    GattSensor.this.errorCode = 2;
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                // Failed reads are ignored; only successful ones reach the subclass decoder.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    GattSensor.this.errorCode = 0;
                    onDataArrived(characteristic);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                // Notifications carry no status, so each one clears the error code and goes to the
                // decoder.
                GattSensor.this.errorCode = 0;
                GattSensor.this.onDataArrived(characteristic);
            }
        };

        // #############################################################################################
        // ### everything about scanning ###############################################################
        // #############################################################################################

        public BleBgScanner scanner;

        /**
         * Lets the anonymous callback reach the outer service for logging and its handler.
         */
        final BleService getService() {
            return BleService.this;
        }

        /**
         * Stops only a scanner that exists and still reports scanning.
         */
        public void stopScan() {
            if ((scanner != null) && scanner.scanning) {
                scanner.stopScanIfActive();
            }
        }

        /**
         * A shutting-down sensor only stops its scan. If a scanner exists, it is stopped and
         * replaced after one second through a second call that takes the else branch. Otherwise a
         * new scanner is built and started when BLE is present and the adapter is on, and a stop
         * is scheduled after SCAN_DURATION.
         */
        public void startScan() {
            if (this.shuttingDown) {
                // never call scan on a shutting down sensor
                stopScan();
                return;
            }
            // The old scanner stays referenced for that second, so stopScan can still reach it.
            if (scanner != null) {
                stopScan();
                handler.postDelayed(() -> {
                    scanner = null;
                    startScan();
                }, 1000);
            } else {
                String mark;
                switch (deviceType) {
                    case HRM:
                        mark = "HRM";
                        break;
                    case CAD:
                        mark = "CAD";
                        break;
                    case S_C:
                        mark = "S_C";
                        break;
                    default:
                        String error = TAG + "-udt-" + deviceType;
                        throw new IllegalStateException(error);
                }
                // The type tag and the device's tab string are passed to the scanner.
                scanner = new BleBgScanner(
                    getService(),
                    BleService.this.handler,
                    mark, device.toTabString()
                );
                // Marked as scanning before availability is known; the else branch below calls
                // stopScanIfActive when scanning is impossible.
                scanner.scanning = true;
                scanner.adapter = null;
                scanner.leScanner = null;
                // scan only if the device supports BLE and bluetooth is switched on
                boolean available = false;
                // The adapter is stored even when disabled; the LE scanner is only fetched for an
                // enabled adapter.
                if (scanner.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    BluetoothManager manager = (BluetoothManager) scanner.context.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (manager != null) {
                        BluetoothAdapter adapter = manager.getAdapter();
                        scanner.adapter = adapter;
                        if (adapter != null && adapter.isEnabled()) {
                            scanner.leScanner = scanner.adapter.getBluetoothLeScanner();
                            available = true;
                        }
                    }
                }
                if (available) {
                    scanner.scanLeDevice(true);
                } else {
                    scanner.stopScanIfActive();
                }
                // This timed stop is scheduled even when no scan could be started.
                handler.postDelayed(this::stopScan, SCAN_DURATION);
            }
        }


        // #############################################################################################
        // ### public callable - switch to background handler  #########################################
        // #############################################################################################

        public void connectLater() {
            // connectLater, disconnectLater and shutdownLater only post the real call to the
            // service handler, so callers on any thread share its order.
            BleService.this.handler.post(this::connect);
        }

        public void disconnectLater() {
            BleService.this.handler.post(this::disconnect);
        }

        /**
         * True only for STATE_CONNECTED with error code 0; a connected link with any recorded
         * error counts as not connected.
         */
        public boolean isConnected() {
            return (state == STATE_CONNECTED) && (errorCode == 0);
        }

        public void shutdownLater() {
            BleService.this.handler.post(this::shutdown);
        }

        /**
         * The first call with an open GATT disconnects it, and the callback then closes it without
         * reconnecting. Later calls, or calls without a GATT, only set the flag, so disconnect is
         * not requested twice.
         */
        public final void shutdown() {
            stopScan();
            if ((gatt != null) && !shuttingDown) {
                shuttingDown = true;
                this.state = STATE_SHUTDOWN;
                this.gatt.disconnect();
            } else {
                shuttingDown = true;
            }
        }
    }

    /**
     * Decodes CSC measurements. It keeps the last wheel and crank counters and event times, and
     * running totals for wheel revolutions, crank revolutions and distance. These persist across
     * reconnects because the object is reused.
     */
    public class CyclingSpeedCadenceSensor extends GattSensor {
        public long totalDistance;
        public long wheelRevs;
        public int lastWheelTime;
        public long lastWheelRevs;
        public boolean firstWheelSample = true;
        public long crankRevs;
        public int lastCrankTime;
        public int lastCrankRevs;
        public boolean firstCrankSample = true;

        public CyclingSpeedCadenceSensor(SensorType type) {
            super(type);
        }

        /**
         * Difference of two 16-bit counters across one wrap. Example: now 5 and old 65530 give 5 +
         * 65536 - 65530 = 11.
         */
        public final long unwrapDelta(int now, int old) {
            //now and old are unsigned 16bit
            return ((now < old) ? now + 65536 : now) - old;
        }

        @Override
        public void onDataArrived(BluetoothGattCharacteristic characteristic) {
            if (!BleDeviceTypes.CSC_MEASUREMENT_UUID.equals(characteristic.getUuid())) {
                // ignore somehow parallel request
                Log.w(TAG, "CSC onDataArrived w/ wrong chara: " + characteristic.getUuid());
                return;
            }

            final long timeStampUtc = System.currentTimeMillis();
            int offset;
            // The flag byte at offset 0 decides which fields follow and so where the crank fields
            // start.
            final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // bit 1: crank revolution data present, bit 0: wheel revolution data present
            final boolean hasCrank = (flags & 2) == 2;
            final boolean hasWheel = (flags & 1) == 1;
            if (hasWheel) {
                // Wheel fields: 32-bit revolution count at offset 1, then 16-bit event time at
                // offset 5, in 1/1024 s units.
                Integer rev = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
                // Masking turns a negative Integer from a large 32-bit count into its unsigned
                // long value.
                Long rev2 = rev == null ? null : rev & 0xFFFFFFFFL;
                Integer time2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
                if ((rev2 != null) && (time2 != null)) {
                    double speed;
                    // The first wheel sample only sets the baseline and reports speed 0.
                    if (firstWheelSample) {
                        firstWheelSample = false;
                        speed = 0d;
                    } else {
                        long timeDelta = unwrapDelta(time2, lastWheelTime);
                        // Handles one wrap of the 32-bit counter by adding 2^32 when the new count
                        // is smaller.
                        int revDelta = (int) (((rev2) < (lastWheelRevs) ? rev2 + 0x100000000L : rev2) - (lastWheelRevs));
                        wheelRevs += revDelta;
                        // Example: circumference 2100, 3 revolutions and timeDelta 1024 give
                        // distance 6300 and speed 6300/1000 divided by 1 second = 6.3.
                        long distance = wheelCircumference * revDelta;
                        if (timeDelta > 0) {
                            speed = (distance / 1000.0d) / (timeDelta / 1024.0d);
                        } else {
                            speed = 0;
                        }
                        totalDistance += distance;
                    }
                    lastWheelTime = time2;
                    lastWheelRevs = rev2;
                    final SpeedSample sample = new SpeedSample((float) speed, timeStampUtc);
                    final WorkoutRecorder wr = WorkoutRecorder.instance;
                    wr.onBikeSpeed(sample);
                    // Distance is recorded as totalDistance divided by 10, rounded; wheel
                    // revolutions are recorded as the raw total.
                    wr.recordTime(Counter.CounterType.DISTANCE, Math.round(totalDistance / 10d));
                    wr.recordTime(Counter.CounterType.WHEEL_REVS, wheelRevs);
                }
                // Crank data starts right after the 7 bytes of flags and wheel fields, or right
                // after the flag byte when no wheel data is present.
                offset = 7;
            } else {
                offset = 1;
            }

            if (hasCrank) {
                // Crank fields: 16-bit cumulative revolutions, then 16-bit event time.
                Integer crank = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                Integer time3 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                if ((crank != null) && (time3 != null)) {
                    // The first crank sample only sets the baseline; no cadence is computed for
                    // it.
                    if (firstCrankSample) {
                        firstCrankSample = false;
                    } else {
                        long timeDelta = unwrapDelta(time3, lastCrankTime);
                        int revDelta = (int) unwrapDelta(crank, lastCrankRevs);
                        crankRevs += revDelta;
                        if (timeDelta > 0) {
                            // Example: 2 revolutions over 1536 ticks (1.5 s) give 2 * 60 / 1.5 =
                            // 80 rpm; any value above 210 is clamped.
                            double rawRpm = (revDelta * 60.0d) / (timeDelta / 1024.0d);
                            double rpm = Math.min(rawRpm, MAX_CAD_RPM);
                            final CadenceSample sample = new CadenceSample((float) rpm, timeStampUtc);
                            final WorkoutRecorder wr = WorkoutRecorder.instance;
                            final SessionSensors session = wr.session;
                            // The latest cadence is written into the session's CAD sink. It is
                            // appended to the history only while the stopwatch runs.
                            if (session != null) {
                                boolean running = wr.state == Stopwatch.State.RUNNING;
                                SampleHistory storage = session.sensorModules.get(SensorType2.CAD);
                                if (storage != null) {
                                    CadenceSample last = (CadenceSample) storage.sink;
                                    float value;
                                    synchronized (sample) {
                                        synchronized (last) {
                                            last.timestamp = sample.getTimestamp();
                                            value = last.value = sample.value;
                                        }
                                    }
                                    if (running) {
                                        storage.addValue((short) Math.round(value));
                                    }
                                }
                            }
                            // Crank revolutions are recorded whenever timeDelta is positive, even
                            // without a session.
                            wr.recordTime(Counter.CounterType.CRANK_REVS, crankRevs);
                        }
                    }
                    // The baseline is updated even when the time delta was zero and no cadence was
                    // produced.
                    lastCrankTime = time3;
                    lastCrankRevs = crank;
                }
            }
        }

    }

    /**
     * Decodes heart-rate measurements and forwards each plausible value to WorkoutRecorder.
     */
    public class HeartRateSensor extends GattSensor {
        public HeartRateSensor() {
            super(SensorType.HRM);
        }

        @Override
        public void onDataArrived(BluetoothGattCharacteristic characteristic) {
            if (!BleDeviceTypes.HRM_MEASUREMENT_UUID.equals(characteristic.getUuid())) {
                // ignore somehow parallel request
                Log.w(TAG, "onDataArrived w/ wrong chara: " + characteristic.getUuid());
                return;
            }
            // bit 0 of the flags byte: the heart rate value is 16-bit, else 8-bit
            final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // The value follows the flag byte at offset 1, read as 16-bit when bit 0 is set.
            final int format = (flags & 0x01) != 0
                    ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
            final int intValue = characteristic.getIntValue(format, 1);
            // Values outside 0 to 250 are logged and dropped without producing a sample.
            if ((intValue < 0) || (intValue > 250)) {
                Log.w(TAG, "ignore non-realistic hr-value" + intValue);
                return;
            }
            // The value is stored as a short with the arrival time and passed to onHeartRate.
            final PowerReading sample = new PowerReading((short) intValue, System.currentTimeMillis());

            WorkoutRecorder.instance.onHeartRate(sample);
        }
    }
}
