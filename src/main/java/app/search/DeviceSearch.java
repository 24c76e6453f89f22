package app.search;

import app.zalreto.environment.Channel.ChannelState;
import app.zalreto.environment.Channel.CloseReason;

/**
 * Delivers at most one result to deviceListener per search, either a found device or a null
 * cancellation result. All state changes happen under lock.
 */
public abstract class DeviceSearch<T extends GeoPoint> {

    /* ATTRIBUTES */
    public volatile boolean closed = false;
    public boolean deviceFound = false;
    public T device = null;
    public final Object lock = new Object();
    public final GeoPoint.DeviceListener<T> deviceListener;
    public final GeoPoint.StateListener stateListener;

    /* INITIALIZATION */

    public DeviceSearch(GeoPoint.DeviceListener<T> deviceListener, GeoPoint.StateListener stateListener) {
        this.deviceListener = deviceListener;
        this.stateListener = stateListener;
    }

    /* INTERFACE FOR OVERRIDE */

    public abstract void onClose();

    /* STATE CHANGE LISTENERS */

    public final GeoPoint.DeviceListener<T> deviceCallback = new GeoPoint.DeviceListener<T>() {
        @Override
        public void onDeviceFound(final T device, final CloseReason reason, final ChannelState state) {
            // Once closed, a late device is not forwarded or stored; only an already held device
            // gets the error report.
            synchronized (DeviceSearch.this.lock) {
                if (DeviceSearch.this.closed) {
                    if (DeviceSearch.this.device != null) {
                        DeviceSearch.this.device.reportError("received device after death");
                    }
                } else {
                    DeviceSearch.this.device = device;
                    DeviceSearch.this.deviceFound = true;
                    DeviceSearch.this.deviceListener.onDeviceFound(device, reason, state);
                }
            }
        }
    };

    public final GeoPoint.StateListener stateCallback = new GeoPoint.StateListener() {
        public boolean finished = false;

        @Override
        public void onStateChanged(final ChannelState state) {
            synchronized (DeviceSearch.this.lock) {
                // Forwards only after a result and before close, and nothing after the first DEAD
                // state.
                if (DeviceSearch.this.isSearching() && !this.finished) {
                    if (ChannelState.DEAD.equals(state)) {
                        this.finished = true;
                    }
                    DeviceSearch.this.stateListener.onStateChanged(state);
                }
            }
        }
    };

    /* PUBLIC */

    /* Cancel this search */
    public void cancel() {
        ChannelState state = ChannelState.DEAD;

        synchronized (lock) {
            if (!closed) {
                if (device != null) {
                    device.release();
                    // Must run before closed is set, since isSearching() turns false once closed
                    // and the DEAD state would be dropped.
                    stateCallback.onStateChanged(state);
                }
                // If nothing was delivered yet, the listener still gets exactly one result: a null
                // device with USER_CANCELLED.
                if (!deviceFound) {
                    deviceFound = true;
                    deviceListener.onDeviceFound(null, CloseReason.USER_CANCELLED, state);
                }
                // Set before onClose() so repeated cancel() calls do nothing.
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
