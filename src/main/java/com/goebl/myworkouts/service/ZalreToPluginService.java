package com.goebl.myworkouts.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.ant.plugin.AntPluginServiceBase;
import app.ant.plugin.BatteryStatusReceiver;
import app.ant.plugin.CadenceRequestHandler;
import app.ant.plugin.CommonStatusReceiver;
import app.ant.plugin.DistanceReceiver;
import app.ant.plugin.EnvDataReceiver;
import app.ant.plugin.EnvGeneralReceiver;
import app.ant.plugin.EnvRequestHandler;
import app.ant.plugin.HrmDataReceiver;
import app.ant.plugin.HrmRequestHandler;
import app.ant.plugin.HrmStatusReceiver;
import app.ant.plugin.ManufacturerReceiver;
import app.ant.plugin.PowerRequestHandler;
import app.ant.plugin.ProductInfoReceiver;
import app.ant.plugin.ProfileRequestHandler;
import app.ant.plugin.RawSpeedReceiver;
import app.ant.plugin.ScaleRequestHandler;
import app.ant.plugin.SdmCadenceReceiver;
import app.ant.plugin.SdmCalorieReceiver;
import app.ant.plugin.SdmDistanceReceiver;
import app.ant.plugin.SdmSpeedReceiver;
import app.ant.plugin.SdmStatusReceiver;
import app.ant.plugin.SdmStrideCountReceiver;
import app.ant.plugin.SpeedReceiver;
import app.zalreto.environment.CadencePlugin;
import app.zalreto.environment.Channel;
import app.zalreto.environment.ChannelData;
import app.zalreto.environment.EnvironmentPlugin;
import app.zalreto.environment.SdmPlugin;
import app.zalreto.environment.SpeedPlugin;
import app.zalreto.plugin.core.data.recording.StateRecorder;
import app.zalreto.log.AntLog;
import app.data.SensorType;
import app.data.WorkoutSummary;
import app.log.EventLog;
import app.search.SearchSession;
import app.util.AppUtils;

import java.math.BigDecimal;

import org.myworkouts.R;

/**
 * Runs six ANT+ channels and restarts them from the workout settings. Static hooks wire receivers,
 * record event times and log device info once per channel.
 */
public class ZalreToPluginService extends AntPluginServiceBase {

    public final LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {

    }

    /**
     * For logging the battery voltage/status. Just once per channel.
     */
    public boolean[] batteryReported = new boolean[6];

    /**
     * For logging the operating time. Just once per channel.
     */
    public boolean[] operatingTimeReported = new boolean[6];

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
         * The index order is fixed (0 HRM, 1 ENV, 2 CAD, 3 SDM, 4 S_C, 5 SPD). restartChannels and
         * the idx-based helpers rely on it, and both reported-flag arrays must have the same
         * length.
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
     * Read by subscribeSpeedEvents, which scales it by 1/1000.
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

        channels = new ChannelHolder(null);
    }

    @Override
    public void onDestroy() {
        if (channels != null) {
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
        // Each channel goes through the same steps: shouldRestartChannel decides, the old
        // connection is closed, the target value is read, the zone is used only when that value is
        // 0, a log line is written unless useCycling, and a new pcc is opened. Needs onCreate to
        // have run so channels is set.
        EventLog.Level logLevel = EventLog.Level.INFO;

        // Set before any channel is opened, so speed subscriptions made afterwards read the
        // current value.
        sensorMode = summary.getHeartRate();

        boolean isSubscribeZone = summary.isHidden();
        DeviceConnection antChannel = channels.channels[0]; // HRM
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            // Closing first releases the previous pcc before it is replaced.
            antChannel.close();
            int targetValue = summary.getSteps();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getZone();
            }
            // useCycling restarts every enabled channel, so the per-channel log line is skipped.
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            CadenceRequestHandler rhc = new CadenceRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.pcc = SearchSession.start(this, targetValue, targetZone, new ChannelData(), rhc, dsl);
        }

        isSubscribeZone = summary.isOffline();
        antChannel = channels.channels[1]; // ENV
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getMovingTime();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getZone();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            EnvRequestHandler envReqHandler = new EnvRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.pcc = SearchSession.start(this, targetValue, targetZone, new EnvironmentPlugin(), envReqHandler, dsl);
        }

        isSubscribeZone = summary.isCompressed();
        antChannel = channels.channels[2]; // CAD
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getLevel();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getZone();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            PowerRequestHandler powerHandler = new PowerRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.pcc = CadencePlugin.open(this, targetValue, targetZone, false, powerHandler, dsl);
        }

        isSubscribeZone = summary.isIndoor();
        antChannel = channels.channels[3]; // SDM
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getMaxSpeed();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getZone();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            HrmRequestHandler hrmHandler = new HrmRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.pcc = SearchSession.start(this, targetValue, targetZone, new SdmPlugin(), hrmHandler, dsl);
        }

        isSubscribeZone = summary.isActive();
        antChannel = channels.channels[4]; // S_C
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getRank();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getZone();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            ProfileRequestHandler profileHandler = new ProfileRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.pcc = SpeedPlugin.open(this, targetValue, targetZone, true, profileHandler, dsl);
        }

        isSubscribeZone = summary.isLocked();
        antChannel = channels.channels[5]; // SPD
        if (shouldRestartChannel(isSubscribeZone, antChannel, useCycling)) {

            antChannel.close();
            int targetValue = summary.getCycles();
            byte targetZone = 0;
            if (targetValue == 0) {
                targetZone = summary.getZone();
            }
            if (!useCycling) {
                log(logLevel, getString(R.string.log_restarting_ant_sensor, antChannel.deviceType.toString()));
            }
            ScaleRequestHandler scaleReqHandler = new ScaleRequestHandler(this, antChannel, targetValue);
            DeviceStateListener dsl = new DeviceStateListener(antChannel);
            antChannel.pcc = SpeedPlugin.open(this, targetValue, targetZone, false, scaleReqHandler, dsl);
        }
    }

    /**
     * Disabled channels are closed and never restarted. isRestart resets failureCount and always
     * restarts. Otherwise a channel with a pcc that is alive, or in another state with an event in
     * the last 90 s, is kept. Any other channel still has to wait until retryAtMillis has passed.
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
        boolean isRecentRestart = false;
        // A channel without a pcc skips the liveness checks and goes straight to the retry-time
        // check.
        if (antChannel.hasPcc()) {
            Channel.ChannelState deviceState = antChannel.state;
            boolean isAlive = deviceState == Channel.ChannelState.TRACKING
                || deviceState == Channel.ChannelState.PROCESSING_REQUEST
                || deviceState == Channel.ChannelState.SEARCHING;
            if (isAlive) {
                isRecentRestart = true;
                String message = "iSRAW true; " + deviceState;
            } else if (deviceState == null
                || deviceState == Channel.ChannelState.CLOSED
                || deviceState == Channel.ChannelState.UNRECOGNIZED) {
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
        if (antChannel.retryAtMillis > now) {
            return false;
        }

        // Backoff grows on every restart granted here, as it does in the isRestart path.
        antChannel.increaseBackoff();

        // worth a try
        return true;
    }

    /**
     * Below plugin version 20208 the StateRecorder wrapper becomes the data receiver, and event
     * 202 is subscribed as well.
     */
    public static void subscribeHeartRateEvents(final ZalreToPluginService me, final ChannelData pcc) {
        ChannelData.DataReceiver receiver = new HrmDataReceiver(me);
        // plugin services older than 20208 get the receiver wrapped
        if (pcc.pluginVersion < 20208) {
            pcc.legacyDataReceiver = new StateRecorder(receiver);
            pcc.subscribe(202);
            receiver = pcc.legacyDataReceiver;
        }
        pcc.dataReceiver = receiver;
        if (receiver != null) {
            pcc.subscribe(201);
        } else {
            pcc.unsubscribe(201);
        }
        pcc.statusReceiver = new HrmStatusReceiver(me);
        pcc.subscribe(204);
    }

    public static void subscribeEnvironmentEvents(final ZalreToPluginService me, final EnvironmentPlugin pcc) {
        pcc.dataReceiver = new EnvDataReceiver(me);
        pcc.subscribe(201);
        pcc.generalReceiver = new EnvGeneralReceiver(me);
        pcc.subscribe(102);
    }

    public static void subscribeSdmEvents(final ZalreToPluginService me, final SdmPlugin pcc) {
        pcc.speedReceiver = new SdmSpeedReceiver(me);
        pcc.subscribe(201);
        pcc.cadenceReceiver = new SdmCadenceReceiver(me);
        pcc.subscribe(202);
        pcc.calorieReceiver = new SdmCalorieReceiver(me);
        pcc.subscribe(207);
        pcc.strideCountReceiver = new SdmStrideCountReceiver(me);
        pcc.subscribe(204);
        pcc.distanceReceiver = new SdmDistanceReceiver(me);
        pcc.subscribe(203);
        pcc.statusReceiver = new SdmStatusReceiver(me);
        pcc.subscribe(208);
    }

    /**
     * lastEventMillis feeds the 90 s liveness check in shouldRestartChannel.
     */
    public static void setChannelTimestamp(final ZalreToPluginService me, final int idx, final long now) {
        me.channels.channels[idx].lastEventMillis = now;
    }

    public static void reportOperatingTime(final ZalreToPluginService me, final int idx, final long opTimeCt, final int ignored) {
        me.logOperatingTime(idx, opTimeCt);
    }

    public static void subscribeCadenceEvents(final ZalreToPluginService me, final int idx, final CadencePlugin pcc) {
        pcc.manufacturerReceiver = new ManufacturerReceiver(me, idx);
        pcc.subscribe(301);
        pcc.productInfoReceiver = new ProductInfoReceiver(me, idx);
        pcc.subscribe(302);
        BatteryStatusReceiver batteryReceiver = new BatteryStatusReceiver(me, idx);
        // Battery events need plugin version 20208 or newer. On older versions only a warning is
        // logged and no battery receiver is set.
        if (pcc.pluginVersion < 20208) {
            AntLog.warning("c",
                    "subscribeBatteryStatusEvent requires ANT+ Plugins Service >20208, installed: "
                    + pcc.pluginVersion);
        } else {
            pcc.batteryReceiver = batteryReceiver;
            pcc.subscribe(207);
        }
        pcc.statusReceiver = new CommonStatusReceiver(me, idx);
        pcc.subscribe(204);
    }

    /**
     * Same as setChannelTimestamp, using the current time.
     */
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
    public static void logBatteryStatus(final ZalreToPluginService me, final int idx, final BigDecimal voltage, final Channel.BatteryStatus batteryStatus) {
        // Logs only on the first call per channel for this service instance, since the flags are
        // never reset. The call also counts as device activity for the liveness check.
        if (!me.batteryReported[idx]) {
            me.batteryReported[idx] = true;
            StringBuilder sb = new StringBuilder();
            DeviceConnection sc = me.channels.channels[idx];
            sc.lastEventMillis = System.currentTimeMillis();
            String devName = sc.deviceType.name();
            sb.append("ANT+ sensor '");
            sb.append(devName);
            sb.append("' battery status:");
            boolean hasData = false;

            // Zero or negative voltage counts as no data. A voltage of 2.987 is logged as 2.99V.
            if (voltage != null && voltage.signum() >= 1) {
                hasData = true;
                sb.append(' ');
                sb.append(voltage.setScale(2, BigDecimal.ROUND_HALF_UP));
                sb.append('V');
            }

            if (batteryStatus != null && batteryStatus != Channel.BatteryStatus.UNRECOGNIZED) {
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

    public static void subscribeSpeedEvents(final ZalreToPluginService me, final int idx, final SpeedPlugin pcc) {
        // For example, a sensorMode of 2096 becomes 2.096.
        BigDecimal scaledSetting = new BigDecimal(me.sensorMode).movePointLeft(3);
        pcc.speedReceiver = new SpeedReceiver(me, scaledSetting, idx);
        pcc.subscribe(201);
        pcc.distanceReceiver = new DistanceReceiver(me, scaledSetting, idx);
        pcc.subscribe(202);
        pcc.rawSpeedReceiver = new RawSpeedReceiver(me, idx);
        pcc.subscribe(203);
    }

    /**
     * Logged once per channel, like the battery status. opTimeCt is multiplied by 1000 before
     * formatting, so 3600 is passed as 3600000. Zero or negative means no data.
     */
    public final void logOperatingTime(final int idx, final long opTimeCt) {
        if (!operatingTimeReported[idx]) {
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
                String hhmmss = AppUtils.formatDuration(opTimeCt * 1000);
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
