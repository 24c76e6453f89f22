/*
 * Feeds BLE scan results into a BleScanFragment. The first result hides the placeholder text. A
 * device with an address not yet listed is appended to the adapter and its insertion notified. An
 * empty or "---" deviceNr is replaced by the first result's tab string. pendingScan is a one-shot
 * flag shared by both handlers, so only the first success or failure sends an analytics event; a
 * failure also calls AppRateHelper.incrementLaunchCount with -1.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.util.StringUtils;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public final class SensorScanCallback extends ScanCallback {
    public final BleScanFragment fragment;

    public SensorScanCallback(BleScanFragment bleScanFragment) {
        this.fragment = bleScanFragment;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> list) {
        // Only the first result of a batch is used.
        if (!list.isEmpty()) {
            onScanResult(0, list.get(0));
        }
    }

    @Override
    public void onScanFailed(int i) {
        BleScanFragment fragment = this.fragment;
        // After a found event has already set the flag, later failures are not reported, and vice
        // versa.
        if (!fragment.pendingScan) {
            fragment.pendingScan = true;
            AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.ScanForSensorFailed, StringUtils.concatInt("BLE!", i));
            Context context = this.fragment.getContext();
            // Falls back to the application context when the fragment is detached.
            AppRateHelper.incrementLaunchCount(context != null ? context : MyWorkoutsApp.getAppContext(), -1);
        }
    }

    @Override
    public void onScanResult(int i, ScanResult scanResult) {
        BluetoothDevice device;
        String address;
        String name;
        device = scanResult.getDevice();
        Pattern pattern = BleDevice.MAC_PATTERN;
        address = device.getAddress();
        name = device.getName();
        BleDevice bleDevice = new BleDevice(address, name);
        BleScanFragment BleScanFragment = this.fragment;
        // resumed marks that the placeholder is already hidden, so it is hidden only once.
        if (!BleScanFragment.resumed) {
            BleScanFragment.resumed = true;
            TextView tvPlaceholder = BleScanFragment.placeholderText;
            tvPlaceholder.setVisibility(View.GONE);
        }

        BleScanFragment.DeviceAdapter adapter = this.fragment.adapter;
        List<BleDevice> list = adapter.devices;
        Iterator<BleDevice> it2 = list.iterator();
        BleDevice existing;
        // Linear search by address only, matching BleDevice.equals, so a device seen again under a
        // different name is not added twice.
        while (true) {
            if (!it2.hasNext()) {
                existing = null;
                break;
            }
            existing = it2.next();
            if (Objects.equals(existing.address, bleDevice.address)) {
                break;
            }
        }

        if (existing == null) {
            adapter = this.fragment.adapter;
            adapter.devices.add(bleDevice);
            // The new row is last: a list of 3 devices grows to 4 and position 3 is notified.
            adapter.notifyItemInserted(adapter.devices.size() - 1);
            StringBuilder builder = new StringBuilder();
            builder.append("found matching device: ");
            builder.append(bleDevice.name);
            builder.append(" ");
            builder.append(bleDevice);
        }

        // The "---" placeholder is the value BleDevice.parse also maps to EMPTY; once filled,
        // deviceNr keeps the first result's value.
        if (v.isEmpty(this.fragment.deviceNr) || Objects.equals(this.fragment.deviceNr, "---")) {
            this.fragment.deviceNr = bleDevice.toTabString();
        }


        if (!this.fragment.pendingScan) {
            this.fragment.pendingScan = true;
            AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.SensorFound, StringUtils.newBuilder("BLE:").append(this.fragment.deviceType).toString());
        }
    }
}
