/*
 * Runs up to six ANT+ sensor connections (HRM, ENV, CAD, SDM, S_C, SPD) through the ANT+ plugin
 * library and decides when each one is reopened. For each channel, restartChannels asks
 * shouldRestartChannel, which weighs the enabled flag, the connection's DeviceState, the time of
 * its last event and its retry time; only then is a new access request made. The static subscribe
 * methods attach listener objects to a connected plugin. The other static helpers take the service
 * and a channel index to stamp lastEventMillis and to log battery and operating time once per
 * channel.
 */
package com.goebl.myworkouts.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.ant.plugin.AntPluginServiceBase;
import app.ant.plugin.CadenceRequestHandler;
import app.ant.plugin.CadenceSearchListener;
import app.ant.plugin.ChannelCloseListener;
import app.ant.plugin.ChannelDataListener;
import app.ant.plugin.ChannelEventListener;
import app.ant.plugin.ChannelIdListener;
import app.ant.plugin.ChannelNumberListener;
import app.ant.plugin.ChannelSearchStatusListener;
import app.ant.plugin.ChannelStateListener;
import app.ant.plugin.EnvRequestHandler;
import app.ant.plugin.EnvSearchListener;
import app.ant.plugin.HrmDataListener;
import app.ant.plugin.HrmRequestHandler;
import app.ant.plugin.HrmSearchListener;
import app.ant.plugin.PowerRequestHandler;
import app.ant.plugin.ProfileLookupRequest;
import app.ant.plugin.ProfileRequestHandler;
import app.ant.plugin.ProfileUpdateRequest;
import app.ant.plugin.ScaleRequestHandler;
import app.ant.plugin.SdmSearchListener;
import app.ant.plugin.SearchTimeoutListener;
import app.ant.plugin.SpeedSearchListener;
import app.ant.plugin.WgtSearchListener;
import app.zalreto.environment.EnvironmentPlugin;
import app.data.SensorType;
import app.data.WorkoutSummary;
import app.log.EventLog;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import i.v.v;

import java.math.BigDecimal;

import org.myworkouts.R;

public class ZalreToPluginService extends AntPluginServiceBase {

    public final LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ZalreToPluginService getService() {
            // Gives clients bound in the same process direct access to the running instance.
            return ZalreToPluginService.this;
        }
    }

    /**
     * For logging the battery voltage/status. Just once per channel.
     */
    public boolean[] batteryReported = new boolean[6];

    /**
     * For logging the operating time. Just once per channel.
     */
    public boolean[] operatingTimeReported = new boolean[6];

    /**
     * Holds 100 as a BigDecimal, built in the constructor as TEN times TEN.
     */
    public BigDecimal hundred;

    public ZalreToPluginService() {
        BigDecimal ten = BigDecimal.TEN;
        hundred = ten.multiply(ten);
    }

    /**
     * Holds the ANT+ channels, one per sensor type.
     */
    public static class ChannelHolder {
        /**
         * Slot positions are the channel indices used by every helper and by both reported-flag
         * arrays: 0 HRM, 1 ENV, 2 CAD, 3 SDM, 4 S_C, 5 SPD.
         */
        public final DeviceConnection[] channels = new DeviceConnection[6];

        public ChannelHolder(final CadenceRequestHandler listener) {
            channels[0] = new DeviceConnection(SensorType.HRM);
            channels[1] = new DeviceConnection(SensorType.ENV);
            channels[2] = new DeviceConnection(SensorType.CAD);
            channels[3] = new DeviceConnection(SensorType.SDM);
            channels[4] = new DeviceConnection(SensorType.S_C);
            channels[5] = new DeviceConnection(SensorType.SPD);
        }
    }

    public ChannelHolder channels;

    /**
     * Read when speed events are subscribed; it stays 0 until the first restartChannels call
     * copies it from the summary.
     */
    public int sensorMode;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before restartChannels or any static helper indexes channels; the listener
        // argument is passed as null.
        channels = new ChannelHolder(null);
    }

    @Override
    public void onDestroy() {
        if (channels != null) {
            // Every slot is filled in the ChannelHolder constructor, so each connection can be
            // closed without a null check.
            for (DeviceConnection conn : channels.channels) {
                conn.close();
            }
        }
        super.onDestroy();
    }

    /**
     * Starts the ANT+ channels enabled in the given settings if they are not running already.
     */
    public void restartChannels(final WorkoutSummary summary, final boolean useCycling) {
        // Restarts are logged at INFO, and only when useCycling is false.
        EventLog.Level logLevel = EventLog.Level.INFO;

        sensorMode = summary.getAntSpdWheelCF();

        boolean isSubscribeZone = summary.isAntHrmEnabled();
        DeviceConnection antChannel = channels.channels[0]; // HRM
        // Each of the six blocks follows the same steps: close the old connection, read the
        // configured device number, pass the proximity setting as the zone only when that number
        // is 0, then store the new access request as primaryLink. Example: device number 0 with
        // proximity 5 passes zone 5, and device number 12345 passes zone 0.
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getAntHrmDeviceNr();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getAntProximity();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            // A new handler and state listener are created for every request, each bound to this
            // channel.
            CadenceRequestHandler rhc = new CadenceRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.primaryLink = AntPluginPcc.requestAccess(this, targetValue, targetZone, new AntPlusHeartRatePcc(), rhc, dsl);
        }

        isSubscribeZone = summary.isAntEnvEnabled();
        antChannel = channels.channels[1]; // ENV
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getAntEnvDeviceNr();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getAntProximity();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            EnvRequestHandler envReqHandler = new EnvRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.primaryLink = AntPluginPcc.requestAccess(this, targetValue, targetZone, new EnvironmentPlugin(), envReqHandler, dsl);
        }

        isSubscribeZone = summary.isAntCadEnabled();
        antChannel = channels.channels[2]; // CAD
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getAntCadDeviceNr();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getAntProximity();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            PowerRequestHandler powerHandler = new PowerRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            // The boolean passed to AntPlusBikeSpdCadCommonPcc.requestAccess is false for CAD and
            // SPD and true only for the S_C channel.
            antChannel.primaryLink = AntPlusBikeSpdCadCommonPcc.requestAccess(this, targetValue, targetZone, false, new AntPlusBikeCadencePcc(), powerHandler, dsl);
        }

        isSubscribeZone = summary.isAntSdmEnabled();
        antChannel = channels.channels[3]; // SDM
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getAntSdmDeviceNr();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getAntProximity();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            HrmRequestHandler hrmHandler = new HrmRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.primaryLink = AntPluginPcc.requestAccess(this, targetValue, targetZone, new AntPlusStrideSdmPcc(), hrmHandler, dsl);
        }

        isSubscribeZone = summary.isAntSncEnabled();
        antChannel = channels.channels[4]; // S_C
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getAntSncDeviceNr();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getAntProximity();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            ProfileRequestHandler profileHandler = new ProfileRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.primaryLink = AntPlusBikeSpdCadCommonPcc.requestAccess(this, targetValue, targetZone, true, new AntPlusBikeSpeedDistancePcc(), profileHandler, dsl);
        }

        isSubscribeZone = summary.isAntSpdEnabled();
        antChannel = channels.channels[5]; // SPD
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getAntSpdDeviceNr();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getAntProximity();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            ScaleRequestHandler scaleReqHandler = new ScaleRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.primaryLink = AntPlusBikeSpdCadCommonPcc.requestAccess(this, targetValue, targetZone, false, new AntPlusBikeSpeedDistancePcc(), scaleReqHandler, dsl);
        }
    }

    /**
     * Returns true when the caller should close and reopen the channel. A disabled channel is
     * closed if it has a plugin and is never restarted. When isRestart is true, the failure count
     * is reset and the backoff grows, so a forced restart always proceeds. Otherwise a live
     * connection is kept, and a dead or missing one is reopened only once retryAtMillis has
     * passed.
     */
    public final boolean shouldRestartChannel(final boolean isSubscribeZone, final DeviceConnection antChannel, final boolean isRestart) {
        if (!isSubscribeZone) {
            // the pref is off -> just close the channel
            if (antChannel.hasPcc()) {
                antChannel.close();
            }
            return false;
        }

        if (isRestart) {
            antChannel.failureCount = 0;
            antChannel.increaseBackoff();
            return true;
        }
        // A channel without a plugin skips the state checks and goes straight to the retry-time
        // check.
        boolean isRecentRestart = false;
        if (antChannel.hasPcc()) {
            DeviceState deviceState = antChannel.state;
            // These states mean the plugin is connected or still busy, so the channel is left
            // alone.
            boolean isAlive = deviceState == DeviceState.TRACKING
                || deviceState == DeviceState.PROCESSING_REQUEST
                || deviceState == DeviceState.SEARCHING;
            if (isAlive) {
                isRecentRestart = true;
                String message = "iSRAW true; " + deviceState;
            } else if (deviceState == null
                || deviceState == DeviceState.CLOSED
                || deviceState == DeviceState.UNRECOGNIZED) {
                isRecentRestart = false;
                String message = "iSRAW false; deviceState=" + deviceState;
            } else {
                // any other state counts as alive while the device reported within 90 s
                if (System.currentTimeMillis() - antChannel.lastEventMillis > 90000L) {
                    isRecentRestart = false;
                } else {
                    isRecentRestart = true;
                }
            }
        }

        if (isRecentRestart) {
            return false;
        }

        // prevent calling close() and start() too often in short succession
        long now = System.currentTimeMillis();
        // Until retryAtMillis has passed, every call returns false, even for a dead channel.
        if (antChannel.retryAtMillis > now) {
            return false;
        }

        // Reached only on the path that returns true, so this runs once for each approved restart.
        antChannel.increaseBackoff();

        // worth a try
        return true;
    }

    /**
     * Heart-rate data and the operating time, both on channel 0.
     */
    public static void subscribeHeartRateEvents(final ZalreToPluginService me, final AntPlusHeartRatePcc pcc) {
        pcc.subscribeHeartRateDataEvent(new HrmDataListener(me));
        pcc.subscribeCumulativeOperatingTimeEvent(new ChannelEventListener(me));
    }

    public static void subscribeEnvironmentEvents(final ZalreToPluginService me, final EnvironmentPlugin pcc) {
        pcc.listener = new ChannelCloseListener(me);
        // Each receiver field is assigned right before the subscribe call that follows it.
        pcc.subscribe(201);
        pcc.generalReceiver = new SearchTimeoutListener(me);
        pcc.subscribe(102);
    }

    public static void subscribeSdmEvents(final ZalreToPluginService me, final AntPlusStrideSdmPcc pcc) {
        // Each of the six stride events gets its own listener holding the service; none of them is
        // given a channel index.
        pcc.subscribeInstantaneousSpeedEvent(new HrmSearchListener(me));
        pcc.subscribeInstantaneousCadenceEvent(new CadenceSearchListener(me));
        pcc.subscribeCalorieDataEvent(new SpeedSearchListener(me));
        pcc.subscribeStrideCountEvent(new EnvSearchListener(me));
        pcc.subscribeDistanceEvent(new SdmSearchListener(me));
        pcc.subscribeSensorStatusEvent(new WgtSearchListener(me));
    }

    public static void setChannelTimestamp(final ZalreToPluginService me, final int idx, final long now) {
        // Stamps the time the caller passes in, unlike touchChannel, which reads the clock itself;
        // shouldRestartChannel compares this stamp with its 90 s limit.
        me.channels.channels[idx].lastEventMillis = now;
    }

    public static void reportOperatingTime(final ZalreToPluginService me, final int idx, final long opTimeCt, final int ignored) {
        // The last argument is ignored; only the count is forwarded, and logOperatingTime logs it
        // at most once per channel.
        me.logOperatingTime(idx, opTimeCt);
    }

    public static void subscribeCadenceEvents(final ZalreToPluginService me, final int idx, final AntPlusBikeCadencePcc pcc) {
        // Each listener is given the channel index as well as the service.
        pcc.subscribeCalculatedCadenceEvent(new ChannelIdListener(me, idx));
        pcc.subscribeRawCadenceDataEvent(new ChannelNumberListener(me, idx));
        pcc.subscribeBatteryStatusEvent(new ChannelStateListener(me, idx));
        pcc.subscribeCumulativeOperatingTimeEvent(new ChannelDataListener(me, idx));
    }

    public static void touchChannel(final ZalreToPluginService me, final int idx) {
        me.channels.channels[idx].lastEventMillis = System.currentTimeMillis();
    }

    /**
     * Add some info just once per channel to the EventLog about the battery status of the
     * sensor(s).
     *
     * @param me            the service
     * @param idx           the index in the ChannelHolder, i.e. the device
     * @param voltage       the voltage reported by the device
     * @param batteryStatus accompanying info from the ANT+ Plugins Service
     */
    public static void logBatteryStatus(final ZalreToPluginService me, final int idx, final BigDecimal voltage, final BatteryStatus batteryStatus) {
        // The flag is set before the message is built, so only the first report per channel is
        // logged, even one that has no data.
        if (!me.batteryReported[idx]) {
            me.batteryReported[idx] = true;
            StringBuilder sb = new StringBuilder();
            DeviceConnection sc = me.channels.channels[idx];
            // A battery report also counts as a sign of life for the 90 s check in
            // shouldRestartChannel.
            sc.lastEventMillis = System.currentTimeMillis();
            String devName = sc.deviceType.name();
            sb.append("ANT+ sensor '");
            sb.append(devName);
            sb.append("' battery status:");
            boolean hasData = false;

            if (voltage != null && voltage.signum() >= 1) {
                hasData = true;
                sb.append(' ');
                // Example: 2.976 V is appended as 2.98V.
                sb.append(voltage.setScale(2, BigDecimal.ROUND_HALF_UP));
                sb.append('V');
            }

            // An UNRECOGNIZED status is left out like a missing one; if neither the voltage nor
            // the status is usable, the message ends with (no data).
            if (batteryStatus != null && batteryStatus != BatteryStatus.UNRECOGNIZED) {
                hasData = true;
                sb.append(' ');
                sb.append(batteryStatus.name());
            }

            if (!hasData) {
                sb.append(" (no data)");
            }

            EventLog.DEFAULT.log(EventLog.Level.INFO, sb.toString());
        }
    }

    public static void subscribeSpeedEvents(final ZalreToPluginService me, final int idx, final AntPlusBikeSpeedDistancePcc pcc) {
        // Example: a stored setting of 2096 becomes 2.096, and the same value is given to both the
        // speed listener and the distance listener.
        BigDecimal scaledSetting = new BigDecimal(me.sensorMode).movePointLeft(3);
        pcc.subscribeCalculatedSpeedEvent(new ProfileUpdateRequest(me, scaledSetting, idx));
        pcc.subscribeCalculatedAccumulatedDistanceEvent(new ProfileLookupRequest(me, scaledSetting, idx));
        pcc.subscribeRawSpeedAndDistanceDataEvent(new ChannelSearchStatusListener(me, idx));
    }

    /**
     * Logged once per channel, like the battery status. opTimeCt is in seconds, so 3600 is
     * logged as 1:00:00h. Zero or negative means no data.
     */
    public final void logOperatingTime(final int idx, final long opTimeCt) {
        if (!operatingTimeReported[idx]) {
            // As with the battery status, only the first report per channel is logged, and it also
            // refreshes lastEventMillis for the restart check.
            operatingTimeReported[idx] = true;
            StringBuilder sb = new StringBuilder();
            DeviceConnection sc = channels.channels[idx];
            sc.lastEventMillis = System.currentTimeMillis();
            String devName = sc.deviceType.name();
            sb.append("ANT+ sensor '");
            sb.append(devName);
            sb.append("' operating time:");
            boolean hasData = false;

            if (opTimeCt > 0) {
                hasData = true;
                sb.append(' ');
                // The formatted text comes from v.formatSeconds, and an h is appended after it.
                String hhmmss = v.formatSeconds(new StringBuilder(), opTimeCt);
                sb.append(hhmmss);
                sb.append('h');
            }

            if (!hasData) {
                sb.append(" (no data)");
            }

            EventLog.DEFAULT.log(EventLog.Level.INFO, sb.toString());
        }
    }

}
