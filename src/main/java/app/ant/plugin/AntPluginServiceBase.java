/*
 * Shared base for services that hold ANT+ plugin connections. Each sensor gets a DeviceConnection
 * that carries its pcc handles, its state and its retry timing. Access-result handlers call
 * onDeviceConnected on success or reportError on failure, and DeviceStateListener copies later
 * state changes into the same connection. increaseBackoff spaces retries using backoffSchedule,
 * and close() releases both pcc objects and their request handles. Every message goes through
 * log(), which writes warnings and errors to the Android log and every level to EventLog.
 */
package app.ant.plugin;

import android.app.Service;
import android.content.SharedPreferences;
import android.util.Log;

import app.data.SensorType;
import app.log.EventLog;
import app.util.StringUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import com.goebl.myworkouts.MyWorkoutsApp;

import org.myworkouts.R;

public abstract class AntPluginServiceBase extends Service {

    /**
     * Retry delays in milliseconds, picked by the number of failed attempts.
     */
    public static final long[] backoffSchedule = new long[]{30000, 30000, 30000, 30000, 40000,
            50000, 60000, 70000, 80000, 90000, 120000, 120000, 120000, 120000, 180000};

    /**
     * An inner, non-static class, so it is built as service.new DeviceStateListener(device); it
     * updates only the one connection it was given.
     */
    public class DeviceStateListener implements AntPluginPcc.IDeviceStateChangeReceiver {

        public final DeviceConnection connection;

        public DeviceStateListener(DeviceConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState) {
            // Once close() has set pcc to null, late callbacks are dropped, so a released
            // connection keeps its last state.
            if (!connection.hasPcc()) return;
            connection.state = newDeviceState;

            AntPluginPcc pcc = connection.pcc;

            EventLog.Level level = EventLog.Level.INFO;
            // State changes of ENV connections are still stored but are never logged.
            if (connection.deviceType != SensorType.ENV) {
                if (pcc != null && newDeviceState != null) {
                    String deviceName = pcc.getDeviceName();
                    newDeviceState.name();
                }
                log(level, StringUtils.newBuilder("Device ").append(connection.deviceType).append(" state changed to ").append(newDeviceState).toString());
            }
        }

    }

    public static class DeviceConnection {

        public final SensorType deviceType;
        public AntPluginPcc pcc;
        public AntPluginPcc secondaryPcc;
        public int failureCount;
        public long retryAtMillis;
        public long lastEventMillis;
        public DeviceState state;

        /**
         * Handles of the access requests; released in close().
         */
        public PccReleaseHandle primaryLink;
        public PccReleaseHandle secondaryLink;

        public DeviceConnection(SensorType deviceType) {
            this.deviceType = deviceType;
        }

        /**
         * Counts one more failure and sets retryAtMillis from the schedule. The index is
         * min(length, failureCount) - 1: the first failure uses index 0 (30000 ms), the fifth uses
         * 40000 ms, and the fifteenth and every later one stay at the last entry, 180000 ms.
         * Starting from 0, the increment keeps the index at 0 or above.
         */
        public void increaseBackoff() {
            this.failureCount++;
            long now = System.currentTimeMillis();
            long delay = backoffSchedule[Math.min(backoffSchedule.length, this.failureCount) - 1];
            this.retryAtMillis = now + delay;
        }

        public boolean hasPcc() {
            return pcc != null;
        }

        /**
         * Reads the device state again from the pcc; needs one.
         */
        public void refresh() {
            state = pcc.getCurrentDeviceState();
        }

        /**
         * Closes and releases any resources associated with this device.
         */
        public void close() {
            // Each release sits in its own try, so a failure on the primary pcc still lets the
            // secondary pcc and both handles be released. Setting pcc to null also makes
            // DeviceStateListener ignore later callbacks.
            if (this.pcc != null) {
                try {
                    this.pcc.releaseAccess();
                } catch (Exception e) {
                    // swallow exceptions
                }
                this.pcc = null;
            }

            if (this.secondaryPcc != null) {
                try {
                    this.secondaryPcc.releaseAccess();
                } catch (Exception e) {
                    // swallow exceptions
                }
                this.secondaryPcc = null;
            }

            if (this.primaryLink != null) {
                this.primaryLink.close();
            }

            if (this.secondaryLink != null) {
                this.secondaryLink.close();
            }
        }

    }

    /**
     * Marks the connection UNRECOGNIZED, then logs a message chosen by the result's ordinal, with
     * the string resource followed by the device type. Ordinals with no case, such as 0 and 5,
     * fall to the default, which logs at ERROR and appends the result itself.
     */
    public void reportError(final DeviceConnection connection, final RequestAccessResult reason) {
        connection.state = DeviceState.UNRECOGNIZED;
        // by ordinal of the access result
        switch (reason.ordinal()) {
            case 1: {
                log(EventLog.Level.WARN, getString(R.string.ant_error_USER_CANCELLED) + connection.deviceType);
                break;
            }
            case 2: {
                log(EventLog.Level.WARN, getString(R.string.ant_error_CHANNEL_NOT_AVAILABLE) + connection.deviceType);
                break;
            }
            case 3: {
                log(EventLog.Level.WARN, getString(R.string.ant_error_OTHER_FAILURE) + connection.deviceType);
                break;
            }
            // Unlike the other cases, this message carries no device type; it is formatted with
            // the missing dependency's name instead.
            case 4: {
                log(EventLog.Level.ERROR, getString(R.string.ant_error_MISSING_DEPENDENCY, AntPluginPcc.getMissingDependencyName()));
                break;
            }
            case 6: {
                log(EventLog.Level.WARN, getString(R.string.ant_error_SEARCH_TIMEOUT) + connection.deviceType);
                break;
            }
            default: {
                log(EventLog.Level.ERROR, getString(R.string.ant_error_unexpected) + connection.deviceType + ": " + reason);
                break;
            }
        }
    }

    /**
     * The request handlers call this on SUCCESS before they subscribe to events. It stores the
     * pcc, marks it TRACKING, stamps lastEventMillis and clears failureCount, so the next
     * increaseBackoff starts again at 30000 ms.
     */
    public void onDeviceConnected(DeviceConnection device, int searchDeviceNumber, AntPluginPcc pcc) {
        if (pcc == null) {
            device.failureCount = 0;
        }

        device.pcc = pcc;
        device.state = DeviceState.TRACKING;
        device.lastEventMillis = System.currentTimeMillis();
        device.failureCount = 0;

        // When the device found differs from the number searched with, the found number is saved
        // under a key for its sensor type. For example, a search with 0 that finds 12345 for the
        // type with ordinal 0 stores "12345" under antHrmDeviceNr.
        if (searchDeviceNumber != pcc.getAntDeviceNumber()) {
            SensorType deviceType = device.deviceType;
            int deviceNumber = pcc.getAntDeviceNumber();
            log(EventLog.Level.INFO, getString(R.string.ant_device_nr_changed, deviceType.name(), Integer.valueOf(deviceNumber)));

            // by ordinal of the sensor type
            switch (deviceType.ordinal()) {
                case 0: {
                    saveDeviceNumber("antHrmDeviceNr", deviceNumber);
                    break;
                }

                case 1: {
                    saveDeviceNumber("antCadDeviceNr", deviceNumber);
                    break;
                }

                case 2: {
                    saveDeviceNumber("antSncDeviceNr", deviceNumber);
                    break;
                }

                case 3: {
                    saveDeviceNumber("antEnvDeviceNr", deviceNumber);
                    break;
                }

                case 4: {
                    saveDeviceNumber("antSpdDeviceNr", deviceNumber);
                    break;
                }

                case 5: {
                    saveDeviceNumber("antSdmDeviceNr", deviceNumber);
                    break;
                }

                case 6: {
                    saveDeviceNumber("antWgtDeviceNr", deviceNumber);
                    break;
                }

                // Ordinals past 6 save nothing, so only the log line above records the change.
                default:
                    break;
            }
        }

        log(EventLog.Level.INFO, StringUtils.newBuilder("Device ").append(device.deviceType).append(" connected: ").append(pcc.getDeviceName()).append(" (").append(pcc.getAntDeviceNumber()).append(")").toString());
    }

    /**
     * Ordinal 2 goes to Log.e and ordinal 1 to Log.w; other levels skip the Android log. Every
     * message, whatever its level, is then passed to EventLog.DEFAULT.
     */
    public void log(EventLog.Level level, String message) {
        switch (level.ordinal()) {
            case 2: {
                Log.e("goebl-ANT-APPS", message);
                break;
            }
            case 1: {
                Log.w("goebl-ANT-APPS", message);
                break;
            }
            default:
                break;
        }
        EventLog.DEFAULT.log(level, message);
    }

    /**
     * Stores the number as a String, so readers must parse it. apply() commits to memory at once
     * and writes to disk asynchronously.
     */
    public final void saveDeviceNumber(String key, int value) {
        SharedPreferences.Editor etor = MyWorkoutsApp.instance.getAppPreferences().edit();
        etor.putString(key, String.valueOf(value));
        etor.apply();
    }

}
