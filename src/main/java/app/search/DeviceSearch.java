/*
 * Tracks one ANT+ plugin access request and its device state updates, forwarding both to the
 * listeners given at construction. deviceCallback stores an incoming result and forwards it unless
 * the search is closed. stateCallback forwards state changes only while isSearching holds, and
 * stops after a DEAD state. cancel releases any device, sends DEAD, delivers a USER_CANCELLED null
 * result if none arrived, then closes and calls onClose. All shared fields are read and written
 * under lock.
 */
package app.search;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

public abstract class DeviceSearch<T extends AntPluginPcc> {

    /* ATTRIBUTES */
    public volatile boolean closed = false;
    public boolean deviceFound = false;
    public T device = null;
    public final Object lock = new Object();
    public final AntPluginPcc.IPluginAccessResultReceiver<T> deviceListener;
    public final AntPluginPcc.IDeviceStateChangeReceiver stateListener;

    /* INITIALIZATION */

    public DeviceSearch(AntPluginPcc.IPluginAccessResultReceiver<T> deviceListener, AntPluginPcc.IDeviceStateChangeReceiver stateListener) {
        this.deviceListener = deviceListener;
        this.stateListener = stateListener;
    }

    /* INTERFACE FOR OVERRIDE */

    public abstract void onClose();

    /* STATE CHANGE LISTENERS */

    public final AntPluginPcc.IPluginAccessResultReceiver<T> deviceCallback = new AntPluginPcc.IPluginAccessResultReceiver<T>() {
        @Override
        public void onResultReceived(final T device, final RequestAccessResult reason, final DeviceState state) {
            synchronized (DeviceSearch.this.lock) {
                // A result arriving after cancel is not forwarded; only the device already stored,
                // if any, gets an error report.
                if (DeviceSearch.this.closed) {
                    if (DeviceSearch.this.device != null) {
                        DeviceSearch.this.device.reportError("received device after death");
                    }
                } else {
                    DeviceSearch.this.device = device;
                    DeviceSearch.this.deviceFound = true;
                    DeviceSearch.this.deviceListener.onResultReceived(device, reason, state);
                }
            }
        }
    };

    public final AntPluginPcc.IDeviceStateChangeReceiver stateCallback = new AntPluginPcc.IDeviceStateChangeReceiver() {
        // Once DEAD has been forwarded, later state changes are dropped.
        public boolean finished = false;

        @Override
        public void onDeviceStateChange(final DeviceState state) {
            synchronized (DeviceSearch.this.lock) {
                if (DeviceSearch.this.isSearching() && !this.finished) {
                    if (DeviceState.DEAD.equals(state)) {
                        this.finished = true;
                    }
                    DeviceSearch.this.stateListener.onDeviceStateChange(state);
                }
            }
        }
    };

    /* PUBLIC */

    /* Cancel this search */
    public void cancel() {
        DeviceState state = DeviceState.DEAD;

        synchronized (lock) {
            if (!closed) {
                if (device != null) {
                    device.releaseAccess();
                    // Runs while closed is still false, so isSearching is true and DEAD reaches
                    // stateListener; the nested synchronized on the same lock is reentrant.
                    stateCallback.onDeviceStateChange(state);
                }
                // Ensures deviceListener hears a result even if none arrived: a null device with
                // USER_CANCELLED.
                if (!deviceFound) {
                    deviceFound = true;
                    deviceListener.onResultReceived(null, RequestAccessResult.USER_CANCELLED, state);
                }
                closed = true;
                onClose();
            }
        }
    }

    /**
     * @return whether a result has been delivered and this search has not been closed yet
     */
    public boolean isSearching() {
        synchronized (lock) {
            return deviceFound && !closed;
        }
    }
}
