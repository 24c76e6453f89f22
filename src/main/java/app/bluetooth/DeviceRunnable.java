/*
 * Wraps a BleBgScanner so that running this task stops that scanner's scan if one is active.
 */
package app.bluetooth;

public class DeviceRunnable implements Runnable {
    public final BleBgScanner device;

    public DeviceRunnable(final BleBgScanner device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.stopScanIfActive();
    }
}
