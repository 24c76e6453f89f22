/*
 * Receives Bluetooth LE scan results for its owning BleBgScanner and acts only when a result's
 * device, rendered by BleDevice.toTabString, equals the owner's address. On a match it schedules
 * BleBgScanner.onScanTimeout(owner, false) on the owner's handler, or on the UI thread when there
 * is no handler and the context is an Activity. Batch results are reduced to their first entry.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import java.util.List;

public class ScanCallbackHandler extends ScanCallback {

    public final BleBgScanner owner;

    public ScanCallbackHandler(final BleBgScanner bleBgScanner) {
        owner = bleBgScanner;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        final BluetoothDevice device = result.getDevice();
        final BleDevice d = new BleDevice(device.getAddress(), device.getName());
        String foundMessage = owner.deviceType + " found matching device: " + d;
        String scannedDeviceAsString = d.toTabString();
        Runnable runnable;
        // The comparison uses the tab-joined form of the device, so owner.address must hold that
        // same form; a null owner.address throws here.
        if (owner.address.equals(scannedDeviceAsString)) {
            // this is the device we are looking for
            //noinspection Convert2Lambda
            runnable = new Runnable() {
                public void run() {
                    BleBgScanner.onScanTimeout(owner, false);
                }
            };
            Handler handler = owner.handler;
            if (handler != null)
                handler.post(runnable);
            else {
                Context context = owner.context;
                // With neither a handler nor an Activity context, a match is dropped.
                if (context instanceof Activity)
                    ((Activity)context).runOnUiThread(runnable);
            }
        }
        else {
            String deviceType = owner.deviceType;
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // An empty batch is ignored, and only the first result of a batch is checked.
        if (results.size() > 0)
            onScanResult(0, results.get(0));
    }

    @Override
    public void onScanFailed(int errorCode) {
        String deviceType = owner.deviceType;
    }
}
