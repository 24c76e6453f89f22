package app.bluetooth;

import android.view.View;

/**
 * Click handler for one scan-list row: it passes that row's BleDevice to the adapter's listener.
 */
public final class DeviceClickListener implements View.OnClickListener {
    public final BleDevice device;
    public final BleScanFragment.DeviceAdapter adapter;

    public DeviceClickListener(BleDevice device, BleScanFragment.DeviceAdapter adapter, int i) {
        this.device = device;
        this.adapter = adapter;
    }


    @Override
    public final void onClick(View view) {
        adapter.listener.invoke(device);
    }
}
