/*
 * Scan callback for a BleDeviceViewPreference: a result whose address-and-name tab string equals
 * the preference's stored device stops the preference's scan, shows a found summary on the UI
 * thread and sends a SensorFound analytics event. Scan failures send their error code as an
 * analytics event.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import app.analytics.AnalyticsTracker;
import app.util.StringUtils;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.bluetooth.BleDeviceViewPreference;

import java.util.List;

import org.myworkouts.R;

public class PreferenceScanCallback extends ScanCallback {

    public final BleDeviceViewPreference preference;

    public PreferenceScanCallback(BleDeviceViewPreference pref) {
        this.preference = pref;
    }

    public void updateFoundSummary() {
        preference.stopScanning();
        preference.setSummary(preference.getContext().getString(R.string.ble_device_found) + ": " + preference.getDeviceSummary());
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Only the first result of a batch is checked.
        if (results.size() > 0) onScanResult(0, results.get(0));
    }

    @Override
    public void onScanFailed(int errorCode) {
        AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.ScanForSensorFailed, StringUtils.concatInt("BLE!", errorCode));
    }

    @Override
    public void onScanResult(int i, ScanResult scanResult) {
        final BluetoothDevice device = scanResult.getDevice();
        BleDevice bleDevice = new BleDevice(device.getAddress(), device.getName());
        String foundMessage = preference.deviceType + " found matching device: " + bleDevice;

        // The name is part of the comparison, so the same address under another name does not
        // match.
        if (bleDevice.toTabString().equals(preference.deviceAddress)) {
            ((Activity) preference.getContext()).runOnUiThread(this::updateFoundSummary);
            AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.SensorFound, "BLE:"+ preference.deviceType);
        }
    }
}
