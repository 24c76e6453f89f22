package app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BluetoothAdapter.ACTION_STATE_CHANGED while the BLE settings are shown and updates
 * their Bluetooth switch.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    public final BleSettingsFragment fragment;

    public BluetoothStateReceiver(BleSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BleSettingsFragment.onBluetoothStateChanged(fragment);
    }
}
