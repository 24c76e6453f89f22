/*
 * Runs a background Bluetooth LE scan for one device type and posts a DeviceRunnable to the UI
 * when a scanned device both offers that type's service and characteristic and matches the
 * configured address. scanLeDevice(true) starts either a filtered BluetoothLeScanner scan
 * reporting to ScanCallbackHandler, or, when leScanner is null, a legacy adapter scan whose
 * callback runs a GattConnector check per hit. scanLeDevice(false) stops the scan with the same
 * callback object. The volatile scanning flag is shared with stopScanIfActive and onScanTimeout,
 * and adapter must be assigned before any call has an effect.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import i.v.v;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class BleBgScanner {

    public final Context context;
    public final String deviceType;
    /**
     * Compared with BleDevice.toTabString(), so it holds "address<TAB>name", not a bare MAC.
     */
    public final String address;
    public final Handler handler;

    /**
     * Not assigned in this class; while null, scanLeDevice returns at once.
     */
    public BluetoothAdapter adapter;
    /**
     * Created lazily and kept, so stopLeScan receives the same instance that startLeScan
     * registered; Android only stops a scan for the callback it was started with.
     */
    public BluetoothAdapter.LeScanCallback leCallback;
    public ScanCallback scanCallback;
    /**
     * Chooses the path: non-null uses the filtered scanner API, null falls back to the adapter's
     * legacy LE scan.
     */
    public BluetoothLeScanner leScanner;

    /**
     * Volatile so a change made on one thread is seen by reads on another.
     */
    public volatile boolean scanning;

    public BleBgScanner(Context context, Handler handler, String deviceType, String address) {
        this.context = context;
        this.deviceType = deviceType;
        this.address = address;
        this.handler = handler;
    }

    public final void stopScanIfActive() {
        // Clearing the flag first makes repeated calls no-ops after the first.
        if (scanning) {
            scanning = false;
            scanLeDevice(false);
        }
    }

    public final Context getContext() {
        return context;
    }
    /**
     * Prefers the handler, falls back to the Activity's UI thread; with neither, the runnable is
     * dropped.
     */
    public final void postToUi(Runnable r) {
        if (handler != null) handler.post(r);
        else if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(r);
        }
    }

    @SuppressWarnings("deprecation")
    public final void scanLeDevice(final boolean enable) {
        if (adapter == null) {
            return;
        }

        try {
            if (enable) {
                scanning = true;
                if (leScanner != null) {
                    List<ScanFilter> filters = new ArrayList<>();
                    // One filter built from the device type, so only that type's advertisements
                    // reach the callback.
                    filters.add(v.scanFilter(deviceType));

                    // Reused for stopScan below, which needs the identical instance.
                    if (scanCallback == null)
                        scanCallback = new ScanCallbackHandler(this);
                    leScanner.startScan(filters, v.scanSettings(), scanCallback);
                } else {
                    if (leCallback == null)
                        leCallback = (device, rssi, scanRecord) -> {
                            final BleDevice bleDevice = new BleDevice(device.getAddress(), device.getName());
                            String foundMessage = deviceType + " found device " + bleDevice + " -> start scanning services and charas";

                            final String serviceUuid = BleDeviceTypes.getServiceUuid(deviceType);
                            final String charaUuid = BleDeviceTypes.getCharacteristicUuid(deviceType);
                            // Thrown inside the scan callback, not from scanLeDevice, so the catch
                            // below does not see it.
                            if (serviceUuid == null || charaUuid == null)
                                throw new IllegalStateException("deviceType not supported yet: " + deviceType);

                            // Service discovery after finding a new compatible device MAC
                            GattConnector gatt = new GattConnector(getContext(), adapter);
                            // A new connector per hit; success is true only when discovery found
                            // the requested service and characteristic.
                            gatt.connect(device.getAddress(), serviceUuid, charaUuid, (success, newState) -> {
                                // Both parts must match: for a device reported with address
                                // 00:11:22:33:44:55 and name Sensor, address must equal
                                // "00:11:22:33:44:55<TAB>Sensor".
                                if (success && address.equals(bleDevice.toTabString())) {
                                    String matchMessage = deviceType + " found matching device: " + bleDevice;
                                    postToUi(new DeviceRunnable(this));
                                }
                                else if (!success)
                                    device.getName();
                            });
                        };

                    // UUID.fromString throws for a null or malformed UUID; the catch below logs it
                    // and no scan starts.
                    UUID serviceUuid = UUID.fromString(BleDeviceTypes.getServiceUuid(deviceType));
                    UUID[] uuids = new UUID[] { serviceUuid };

                    // The legacy scan only reports devices advertising this service UUID.
                    adapter.startLeScan(uuids, leCallback);
                }

            } else {
                scanning = false;
                if (leScanner != null) {
                    if (scanCallback == null)
                        scanCallback = new ScanCallbackHandler(this);
                    leScanner.stopScan(scanCallback);
                } else {
                    if (leCallback == null) {
                        // Built even when stopping a scan that never started, so stopLeScan always
                        // gets a non-null callback.
                        leCallback = (device, rssi, scanRecord) -> {
                            final BleDevice bleDevice = new BleDevice(device.getAddress(), device.getName());
                            String foundMessage = deviceType + " found device " + bleDevice + " -> start scanning services and charas";

                            final String serviceUuid = BleDeviceTypes.getServiceUuid(deviceType);
                            final String charaUuid = BleDeviceTypes.getCharacteristicUuid(deviceType);
                            if (serviceUuid == null || charaUuid == null)
                                throw new IllegalStateException("deviceType not supported yet: " + deviceType);

                            // Service discovery after finding a new compatible device MAC
                            GattConnector gatt = new GattConnector(getContext(), adapter);
                            gatt.connect(device.getAddress(), serviceUuid, charaUuid, (success, newState) -> {
                                if (success && address.equals(bleDevice.toTabString())) {
                                    String matchMessage = deviceType + " found matching device: " + bleDevice;
                                    postToUi(new DeviceRunnable(this));
                                }
                                else if (!success)
                                    device.getName();
                            });
                        };
                    }
                    adapter.stopLeScan(leCallback);
                }
            }

        } catch (Exception e) {
            // Every failure, including permission errors from the Bluetooth stack, is logged and
            // swallowed; scanning keeps whatever value was set before the throw.
            Log.e("acme-BleBgScn", "scanLeDevice enable=" + enable + " failed; e=" + e);
        }
    }

    /**
     * Delegates to stopScanIfActive, so a call after the scan already stopped does nothing.
     */
    public static void onScanTimeout(BleBgScanner scanner, boolean timeout) {
        scanner.stopScanIfActive();
    }
}
