/*
 * Searches over Bluetooth LE for the device stored under this preference's key once a dependency
 * change leaves it enabled, and shows progress and the outcome as the summary. Enabling reads the
 * stored value and checks BLE hardware, the manager and the adapter. It then starts a scan through
 * the newer scanner with a PreferenceScanCallback when a scanner exists, or through the adapter's
 * legacy callback otherwise. On the legacy path each candidate is probed by GattConnector, and
 * onScanResult ends the search only when the candidate matches the stored value. The scanning flag
 * guards stopScanning, which disabling, removal and activity destruction call.
 */
package com.goebl.myworkouts.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;

import app.workout.support.AnalyticsEvent;
import app.bluetooth.BleDevice;
import app.bluetooth.BleDeviceTypes;
import app.bluetooth.GattConnector;
import app.bluetooth.PreferenceScanCallback;
import app.analytics.AnalyticsTracker;

import i.v.v;

import org.myworkouts.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class BleDeviceViewPreference extends Preference implements PreferenceManager.OnActivityDestroyListener {
    /**
     * Read from the bledevice styleable; it picks the scan filter and the service and
     * characteristic UUIDs, and stays null when built without attrs.
     */
    public String deviceType;
    /**
     * The stored value for the key, compared against BleDevice.toTabString() of each candidate; it
     * keeps its previous value when the key is absent.
     */
    public String deviceAddress;
    public String displayAddress;

    // Scanning and stuff
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Null selects the legacy startLeScan path; the same null check decides which API and callback
     * are used for both start and stop.
     */
    public BluetoothLeScanner leScanner;

    // API 18
    public BluetoothAdapter.LeScanCallback leScanCallback;
    // API 21
    public ScanCallback leScanCallback2;

    /**
     * Volatile because scan and GATT callbacks can run on other threads; stopScanning checks it,
     * so a second stop does nothing.
     */
    public volatile boolean scanning;

    public BleDeviceViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.dialogPreferenceStyle);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.bledevice);
            deviceType = ta.getString(0);
            ta.recycle();
        }
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        String key = dependency.getKey();
        boolean enabled = this.isEnabled();
        // Taken when this preference ends up disabled: a running search is stopped, otherwise the
        // stored device's summary is shown.
        if (!enabled) {
            if (scanning) {
                stopScanning();
            } else {
                // we might want to show "No device selected"
                setSummary(getDeviceSummary());
            }
        } else {
            // Falls back to the current deviceAddress when the key is missing.
            deviceAddress = getSharedPreferences().getString(getKey(), deviceAddress);
            displayAddress = deviceAddress;
            if (displayAddress == null) {
                displayAddress = "---";
            }

            setSummary(getContext().getString(R.string.search_device_progress));
            // The flag is set before the hardware checks so that the failure branch below can
            // clear it through stopScanning.
            scanning = true;

            bluetoothAdapter = null;
            leScanner = null;
            boolean ok = false;

            // check if we have BLE hardware available
            if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(getContext(), R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            } else {
                // get the Bluetooth manager object
                final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Toast.makeText(getContext(), R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
                } else {
                    // get bluetooth adapter
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter == null) {
                        Toast.makeText(getContext(), R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
                    } else {
                        // is Bluetooth-on?
                        if (!bluetoothAdapter.isEnabled()) {
                            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            getContext().startActivity(enableBluetooth);
                            Toast.makeText(getContext(), R.string.error_bluetooth_was_not_enabled, Toast.LENGTH_LONG).show();
                            // ..though we cannot scan without...
                        }

                        // getBluetoothLeScanner returns null while Bluetooth is off, which routes
                        // scanLeDevice to the legacy adapter callback.
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();

                        ok = true;
                    }
                }
            }
            if (ok) {
                AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.ScanForSensor, "BLE:" + deviceType);
                scanLeDevice(true);
            } else {
                // Any failed check ends here. stopScanning clears the flag and calls
                // scanLeDevice(false), which returns at once if no adapter was obtained.
                setSummary(getContext().getString(R.string.error_bluetooth_was_not_enabled));
                stopScanning();
            }
        }
    }

    @Override
    public void onPrepareForRemoval() {
        // super.onPrepareForRemoval() runs first, then any running scan is stopped.
        super.onPrepareForRemoval();
        stopScanning();
    }

    public final void stopScanning() {
        if (scanning) {
            scanning = false;
            scanLeDevice(false);
        }
    }

    /**
     * Same parse as BleDevicePreference, except that deviceAddress is the default when the key is
     * missing.
     */
    public final CharSequence getDeviceSummary() {
        BleDevice bleDevice = BleDevice.parse(getSharedPreferences().getString(getKey(), deviceAddress));
        String deviceSummary;
        if (bleDevice == BleDevice.EMPTY) {
            deviceSummary = getContext().getString(R.string.ble_no_device);
        } else {
            deviceSummary = "" + bleDevice.name + " [" + bleDevice.address + "]";
        }
        return deviceSummary;
    }

    /**
     * Stops the scan first, then shows the found message followed by the stored device's summary.
     */
    public void onDeviceFound() {
        stopScanning();
        setSummary(getContext().getString(R.string.ble_device_found) + ": " + getDeviceSummary());
    }

    /**
     * On the legacy path this is called once per probed candidate with the GattConnector result. A
     * different nearby sensor of the same type is ignored, because its tab string differs from
     * deviceAddress.
     */
    public void onScanResult(BleDevice bleDevice, BluetoothDevice bluetoothDevice, boolean success, int resultOrStatus) {
        if (success) {
            // only a device matching the stored one finishes the search
            if (!bleDevice.toTabString().equals(deviceAddress)) {
                return;
            }

            String msg = deviceType + " found matching device: " + bleDevice;
            ((Activity) getContext()).runOnUiThread(this::onDeviceFound);

            AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.SensorFound, "BLE:" + deviceType);
        } else {
            bluetoothDevice.getName();
            // The failure status is sent with a "BLE!" prefix, unlike the "BLE:" prefix on the
            // other events.
            AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.ScanForSensorFailed, "BLE!" + resultOrStatus);
        }
    }

    public final void scanLeDevice(final boolean enable) {
        // Without an adapter nothing can be started or stopped, so both directions return quietly.
        if (bluetoothAdapter == null) {
            return;
        }
        try {
            if (enable) {
                scanning = true;
                if (leScanner != null) {
                    // build filter
                    List<ScanFilter> scanFilters = new ArrayList<>();
                    // A single filter built for deviceType narrows the newer-API scan.
                    scanFilters.add(v.scanFilter(deviceType));

                    // The callback is created once and reused, so stopScan receives the same
                    // object that startScan registered.
                    if (leScanCallback2 == null) {
                        leScanCallback2 = new PreferenceScanCallback(this);
                    }

                    leScanner.startScan(scanFilters, v.scanSettings(), leScanCallback2);
                } else {
                    if (leScanCallback == null) {
                        // on each found device, connect and look for the expected service and characteristic
                        leScanCallback = (bluetoothDevice, rssi, scanRecord) -> {

                            BleDevice bleDevice = new BleDevice(bluetoothDevice.getAddress(), bluetoothDevice.getName());
                            String msg = deviceType + " found device " + bleDevice + " -> start scanning services and charas";
                            String serviceUuid = BleDeviceTypes.getServiceUuid(deviceType);
                            String characUuid = BleDeviceTypes.getCharacteristicUuid(deviceType);
                            // A type lacking either UUID throws inside the scan callback, not in
                            // scanLeDevice, so the catch below does not see it.
                            if (serviceUuid == null || characUuid == null) {
                                throw new IllegalStateException("deviceType not supported yet: " + deviceType);
                            }

                            // A new GattConnector is made for each found device, and its
                            // completion is forwarded with the captured BleDevice to onScanResult.
                            new GattConnector(getContext(), bluetoothAdapter)
                                    .connect(bluetoothDevice.getAddress(), serviceUuid, characUuid,
                                            (ok, result) -> onScanResult(bleDevice, bluetoothDevice, ok, result));
                        };
                    }
                    // Filters the legacy scan by the type's service UUID; if the type has none,
                    // UUID.fromString fails and the catch resets the scan state.
                    final UUID[] filterUuids = new UUID[]{UUID.fromString(BleDeviceTypes.getServiceUuid(deviceType))};
                    bluetoothAdapter.startLeScan(filterUuids, leScanCallback);
                }
            } else {
                scanning = false;
                if (leScanner != null) {
                    // Creating the callback when absent mirrors the start path, so stopScan is
                    // never handed null.
                    if (leScanCallback2 == null) {
                        leScanCallback2 = new PreferenceScanCallback(this);
                    }
                    leScanner.stopScan(leScanCallback2);
                } else {
                    // Same lambda as on the start path, so stopLeScan gets a non-null callback
                    // even if no scan was started.
                    if (leScanCallback == null) {
                        leScanCallback = (bluetoothDevice, rssi, scanRecord) -> {
                            BleDevice bleDevice = new BleDevice(bluetoothDevice.getAddress(), bluetoothDevice.getName());
                            String msg = deviceType + " found device " + bleDevice + " -> start scanning services and charas";
                            String serviceUuid = BleDeviceTypes.getServiceUuid(deviceType);
                            String characUuid = BleDeviceTypes.getCharacteristicUuid(deviceType);
                            if (serviceUuid == null || characUuid == null) {
                                throw new IllegalStateException("deviceType not supported yet: " + deviceType);
                            }

                            new GattConnector(getContext(), bluetoothAdapter)
                                    .connect(bluetoothDevice.getAddress(), serviceUuid, characUuid,
                                            (ok, result) -> onScanResult(bleDevice, bluetoothDevice, ok, result));
                        };
                    }

                    // DEPRECATED
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }
        } catch (Exception e) {
            // A failed start clears the scanning flag and restores the summary; other failures are only logged.
            Log.e("app-BleDVP", "scanLeDevice enable=" + enable + " failed; e=" + e);
            if (enable) {
                scanning = false;
                // Restoring the stored device's summary replaces the search-in-progress text.
                setSummary(getDeviceSummary());
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        // Stops any running scan so it does not outlive the hosting activity.
        stopScanning();
    }
}
