/*
 * Checks over GATT whether a Bluetooth LE device offers a given service and characteristic.
 * connect stores the target UUIDs and result callback, then reconnects the existing BluetoothGatt
 * for the same address or closes it and opens a new one. The shared gattCallback does the rest: on
 * connect it starts service discovery, after discovery it searches for the UUID pair, disconnects
 * and reports the outcome, and on disconnect it closes and clears gatt. So the result always
 * arrives asynchronously through GattCallback, never from connect itself.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Connects to a Bluetooth LE device and reports whether it offers the
 * requested service and characteristic.
 */
@TargetApi(18)
public class GattConnector {

    /**
     * newState receives the service discovery status (GATT_SUCCESS or an error code), not a
     * connection state.
     */
    public interface GattCallback {
        void onResult(boolean success, int newState);
    }

    /**
     * Starts at 0, equal to STATE_DISCONNECTED, and afterwards holds the last connected or
     * disconnected state seen.
     */
    public int connectionState;

    public final Context context;
    public final BluetoothAdapter adapter;
    public GattCallback callback;
    public BluetoothGatt gatt;
    public UUID serviceUuid;
    public UUID characteristicUuid;
    public String address;

    public GattConnector(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * Returns false for a null adapter or address or an unknown device; true only means an attempt
     * started.
     */
    public boolean connect(String address, final String serviceUuid, final String charaUuid, GattCallback callback) {
        if (adapter == null || address == null) {
            Log.w("acme-BleScn", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Set before the reconnect branch, so a reconnect searches for the new UUIDs; malformed or
        // null strings make UUID.fromString throw out of connect.
        this.serviceUuid = UUID.fromString(serviceUuid);
        this.characteristicUuid = UUID.fromString(charaUuid);
        this.callback = callback;

        // Previously connected device.  Try to reconnect.
        if (this.address != null && this.address.equals(address) && gatt != null) {
            // Reuses the open handle; the outcome comes back through gattCallback.
            return gatt.connect();
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("acme-BleScn", "Device not found. Unable to connect.");
            return false;
        }
        if (gatt != null) {
            // Closing the old handle keeps at most one GATT client open per connector.
            gatt.close();
        }
        // autoConnect false makes a direct, single connection attempt.
        gatt = device.connectGatt(context, false, gattCallback);
        // Recorded so the next call for the same address takes the reconnect branch.
        this.address = address;
        return true;
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                // Attempts to discover services after successful connection.
                GattConnector.this.gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;

                if (adapter == null || GattConnector.this.gatt == null) {
                    Log.w("acme-BleScn", "BluetoothAdapter not initialized or already destroyed");
                    return;
                }
                // Closing and clearing makes the next connect open a fresh handle instead of
                // reconnecting.
                GattConnector.this.gatt.close();
                GattConnector.this.gatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // process services and characteristics of this service
                List<BluetoothGattService> services = (GattConnector.this.gatt == null) ? null : GattConnector.this.gatt.getServices();
                boolean matched = false;
                if (services != null)
                    for (BluetoothGattService gattService : services) {
                        String uuid = gattService.getUuid().toString();
                        String serviceType = BleDeviceTypes.SERVICE_NAMES.get(uuid);

                        // A null UUID would accept every service; connect always sets one.
                        if (serviceUuid != null && !serviceUuid.equals(gattService.getUuid()))
                            continue;

                        List<BluetoothGattCharacteristic> gattCharacteristics =
                                gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic c : gattCharacteristics) {
                            uuid = c.getUuid().toString();
                            String charaType = BleDeviceTypes.SERVICE_NAMES.get(uuid);

                            if (characteristicUuid != null && !characteristicUuid.equals(c.getUuid()))
                                continue;
                            // Once set, it stays true: a matching service with three
                            // characteristics, one of them the wanted UUID, reports true.
                            matched = true;
                        }
                    }

                if (adapter == null || GattConnector.this.gatt == null) {
                    Log.w("acme-BleScn", "BluetoothAdapter not initialized or already destroyed");
                } else {
                    // The disconnect later triggers STATE_DISCONNECTED, which closes and clears
                    // gatt.
                    GattConnector.this.gatt.disconnect();
                }
                // A failed discovery is reported below with its status.
                callback.onResult(matched, status);

            } else {
                Log.w("acme-BleScn", "onServicesDiscovered received: " + status);
                if (GattConnector.this.gatt != null) {
                    GattConnector.this.gatt.disconnect();
                }
                // Failed discovery reports false along with the error status.
                callback.onResult(false, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
        }
    };
}
