/*
 * Robolectric tests that pin down how the ANT+ plugin service picks and stores device numbers,
 * decides when to reopen a channel, sets up a speed sensor, filters and records sensor data, and
 * logs scale failures and operating time. Most tests build a ZalreToPluginService and drive it in
 * one of two ways: through connect, which writes preferences and then restarts the channels, or by
 * handing events straight to a listener or pcc. Channel slots are addressed by index in
 * service.channels.channels: 0 is the HRM, 1 the environment sensor, 3 the foot pod and 5 the
 * speed sensor. The preferences, EventLog.DEFAULT and AntPluginPcc.devicesInRange are static and
 * shared between tests, so reset runs after each one.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import app.ant.plugin.AntPluginServiceBase;
import app.ant.plugin.ChannelCloseListener;
import app.ant.plugin.ChannelEventListener;
import app.ant.plugin.HrmDataListener;
import app.ant.plugin.ProfileUpdateRequest;
import app.ant.plugin.WeightScaleCapabilitiesListener;
import app.data.CadenceSample;
import app.data.PowerReading;
import app.data.SampleHistory;
import app.data.ScalarReading;
import app.data.SensorSet;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.SettingsHolder;
import app.data.Stopwatch;
import app.data.TemperatureData;
import app.data.WeightSensorData;
import app.log.EventLog;
import app.log.LogEntry;
import app.zalreto.environment.EnvironmentPlugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.service.ZalreToPluginAdhocService;
import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the ANT+ jobs: device numbers, restarts, wheel size, plausible values, logs. */
@RunWith(RobolectricTestRunner.class)
public class AntSensorsRulesTest {

    /**
     * The running Application singleton; each test writes its preferences, and createSettings
     * builds settings from them.
     */
    private final MyWorkoutsApp app = MyWorkoutsApp.instance;

    @After
    public void reset() {
        // Clears the shared ANT+ state through the helper in AntSensorsJobsTest, because the
        // fields these tests change are static.
        AntSensorsJobsTest.resetAnt();
    }

    /**
     * Takes preferences as alternating key and value, e.g. connect("antHrmEnabled", "true",
     * "antHrmDeviceNr", "555") writes one boolean and one string; the count must be even or
     * prefs[i + 1] throws.
     */
    private ZalreToPluginService connect(String... prefs) {
        AntSensorsJobsTest.installAntRadioService();
        android.content.SharedPreferences.Editor editor = app.getAppPreferences().edit();
        for (int i = 0; i < prefs.length; i += 2) {
            // Keys ending in "Enabled" are parsed and stored as booleans, and every other key is
            // stored as a string.
            if (prefs[i].endsWith("Enabled")) editor.putBoolean(prefs[i], Boolean.parseBoolean(prefs[i + 1]));
            else editor.putString(prefs[i], prefs[i + 1]);
        }
        // commit writes synchronously, so createSettings below already reads the new values.
        editor.commit();
        ZalreToPluginService service = Robolectric.buildService(ZalreToPluginService.class).create().get();
        // Opens the channels for the settings built from the preferences that were just written.
        service.restartChannels(app.createSettings(), false);
        // Runs the tasks the restart posted to the main looper, so searches, logs and stored
        // device numbers are in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Enables one sensor type before the session starts, so the session holds a SampleHistory for
     * that type in sensorModules.
     */
    private SessionSensors sessionWith(String enabledKey, Stopwatch.State state) {
        app.getAppPreferences().edit().putBoolean(enabledKey, true).commit();
        AntSensorsJobsTest.installAntRadioService();
        return AntSensorsJobsTest.startSession(state);
    }

    /**
     * Matches a log message exactly; a prefix or a substring does not count.
     */
    static boolean logged(String message) {
        for (LogEntry e : EventLog.DEFAULT.getAllItems()) if (e.message.equals(message)) return true;
        return false;
    }

    @Test
    public void numberOfTheSensorFoundIsStoredForItsType() {
        // Puts 777 among the devices a search can find, while the stored SDM number is 0 and the
        // HRM number is 555.
        AntPluginPcc.devicesInRange.add(777);
        ZalreToPluginService service = connect("antSdmEnabled", "true", "antSdmDeviceNr", "0", "antHrmDeviceNr", "555");
        assertEquals(777, service.channels.channels[3].pcc.getAntDeviceNumber());
        // The found number replaces the stored 0 for the SDM type only; the HRM number stays 555.
        assertEquals("777", app.getAppPreferences().getString("antSdmDeviceNr", null));
        assertEquals("555", app.getAppPreferences().getString("antHrmDeviceNr", null));
    }

    @Test
    public void sensorOutOfRangeIsTriedAgainOnlyAfterTheBackoff() {
        // 12345 is not among the devices in range, so the HRM search ends without a device.
        ZalreToPluginService service = connect("antHrmEnabled", "true", "antHrmDeviceNr", "12345");
        AntPluginServiceBase.DeviceConnection hrm = service.channels.channels[0];
        assertFalse(hrm.hasPcc());
        assertEquals(DeviceState.UNRECOGNIZED, hrm.state);
        assertTrue(logged("No ANT+ sensor found in time: HRM"));

        // Keeps the first search's release handle: an unchanged handle after a restart means no
        // new search was made.
        PccReleaseHandle first = hrm.primaryLink;
        service.restartChannels(app.createSettings(), false);
        assertSame(first, hrm.primaryLink);   // 30 s have not passed
        // Moving the retry time into the past lets the next restart search again, which raises the
        // failure count to 2.
        hrm.retryAtMillis = System.currentTimeMillis() - 1;
        service.restartChannels(app.createSettings(), false);
        assertTrue(first != hrm.primaryLink);
        assertEquals(2, hrm.failureCount);
    }

    @Test
    public void restartKeepsLiveChannelsAndClosesDisabledOnes() {
        // Built without connect, so no channel is open and the connection state is set by hand.
        ZalreToPluginService service = Robolectric.buildService(ZalreToPluginService.class).create().get();
        AntPluginServiceBase.DeviceConnection conn = service.channels.channels[0];
        conn.pcc = new AntPlusHeartRatePcc();
        conn.state = DeviceState.TRACKING;
        // A channel with a pcc in TRACKING state is kept.
        assertFalse(service.shouldRestartChannel(true, conn, false));

        conn.state = DeviceState.DEAD;
        conn.lastEventMillis = System.currentTimeMillis() - 60000;   // reported within 90 s
        assertFalse(service.shouldRestartChannel(true, conn, false));
        // A DEAD channel is kept after 60 s without an event but restarted after 100 s.
        conn.lastEventMillis = System.currentTimeMillis() - 100000;
        assertTrue(service.shouldRestartChannel(true, conn, false));

        // With the type disabled the answer is false, and the call drops the pcc, as hasPcc shows
        // next.
        assertFalse(service.shouldRestartChannel(false, conn, false));
        assertFalse(conn.hasPcc());

        // Backoff is measured from a time taken before the call, with 1 s tolerance: failureCount
        // 4 puts the retry about 40 s ahead, failureCount 20 about 180 s.
        long now = System.currentTimeMillis();
        conn.failureCount = 4;
        conn.increaseBackoff();
        assertEquals(40000, conn.retryAtMillis - now, 1000);
        conn.failureCount = 20;
        conn.increaseBackoff();
        assertEquals(180000, conn.retryAtMillis - now, 1000);
    }

    @Test
    public void speedSensorGetsTheWheelCircumferenceInMetres() {
        // 321 is both in range and the stored number, so the search connects to it.
        AntPluginPcc.devicesInRange.add(321);
        ZalreToPluginService service = connect("antSpdEnabled", "true", "antSpdDeviceNr", "321", "antSpdWheelCF", "2096");
        AntPlusBikeSpeedDistancePcc spd = (AntPlusBikeSpeedDistancePcc) service.channels.channels[5].pcc;
        // The preference holds millimetres as a string; 2096 mm arrives at the receiver as
        // BigDecimal 2.096 m.
        assertEquals(new BigDecimal("2.096"), spd.calculatedSpeedReceiver.wheelCircumference);
        assertEquals(5, ((ProfileUpdateRequest) spd.calculatedSpeedReceiver).profileId);
    }

    @Test
    public void implausibleHeartRateIsDroppedAndPausedTimeAddsNoSample() {
        // The session comes from sessionWith in PAUSED state; the service only receives the
        // events.
        ZalreToPluginService service = Robolectric.buildService(ZalreToPluginService.class).create().get();
        SessionSensors session = sessionWith("antHrmEnabled", Stopwatch.State.PAUSED);
        SampleHistory history = session.sensorModules.get(SensorType2.HRM);

        HrmDataListener listener = new HrmDataListener(service);
        // 300 bpm is dropped, so the sink keeps its starting power of 0.
        listener.onNewHeartRateData(1000L, EnumSet.noneOf(EventFlag.class), 300, 1, BigDecimal.ONE, AntPlusHeartRatePcc.DataState.LIVE_DATA);
        assertEquals(0, ((PowerReading) history.sink).power);
        // 80 bpm is kept in the sink, and its event time of 2000 ms becomes the HRM channel's
        // lastEventMillis.
        listener.onNewHeartRateData(2000L, EnumSet.noneOf(EventFlag.class), 80, 2, BigDecimal.ONE, AntPlusHeartRatePcc.DataState.LIVE_DATA);
        assertEquals(80, ((PowerReading) history.sink).power);
        assertEquals(0, history.lastTimestamp);   // no sample while paused
        assertEquals(2000L, service.channels.channels[0].lastEventMillis);
    }

    @Test
    public void pausedFootPodKeepsTheLatestReadingButAddsNoSample() {
        ZalreToPluginService service = Robolectric.buildService(ZalreToPluginService.class).create().get();
        SessionSensors session = sessionWith("antSdmEnabled", Stopwatch.State.PAUSED);
        // A fresh pcc is subscribed directly, so sendStrideData reaches the service's handlers
        // without any channel search.
        AntPlusStrideSdmPcc sdm = new AntPlusStrideSdmPcc();
        ZalreToPluginService.subscribeSdmEvents(service, sdm);
        // Only the speed of 3.1 and the cadence of 90 are checked below.
        sdm.sendStrideData(0, new BigDecimal("3.1"), new BigDecimal("90"), 10, BigDecimal.TEN, 5);
        SampleHistory speed = session.sensorModules.get(SensorType2.SDM_SPEED);
        SampleHistory cadence = session.sensorModules.get(SensorType2.CAD);
        assertEquals(3.1f, ((ScalarReading) speed.sink).value, 1e-6f);
        assertEquals(90f, ((CadenceSample) cadence.sink).value, 0f);
        assertEquals(0, speed.lastTimestamp + cadence.lastTimestamp);   // no sample while paused
        // Being paused also starts no counters.
        assertTrue(session.counters.isEmpty());
        // The event still marks the foot-pod channel as having reported.
        assertTrue(service.channels.channels[3].lastEventMillis > 0);
    }

    @Test
    public void temperatureEventFillsCurrentLowAndHigh() {
        ZalreToPluginService service = Robolectric.buildService(ZalreToPluginService.class).create().get();
        SessionSensors session = sessionWith("antEnvEnabled", Stopwatch.State.RUNNING);

        EnvironmentPlugin env = new EnvironmentPlugin();
        // Points the plugin's listener at this service, so the handled message reaches it.
        env.listener = new ChannelCloseListener(service);
        // The three temperatures go in as BigDecimal under these keys and come out as floats in
        // TemperatureData.
        Bundle data = new Bundle();
        data.putLong("long_EstTimestamp", 5000L);
        data.putSerializable("decimal_currentTemperature", new BigDecimal("21.5"));
        data.putSerializable("decimal_lowLast24Hours", new BigDecimal("12.0"));
        data.putSerializable("decimal_highLast24Hours", new BigDecimal("25.0"));
        Message msg = Message.obtain();
        msg.arg1 = 201;
        msg.setData(data);
        env.handleMessage(msg);

        SampleHistory history = session.sensorModules.get(SensorType2.ENV);
        TemperatureData latest = (TemperatureData) history.sink;
        assertEquals(21.5f, latest.current, 0.001f);
        assertEquals(12.0f, latest.low, 0.001f);
        assertEquals(25.0f, latest.high, 0.001f);
        // In RUNNING state, unlike the paused tests above, the reading is also added to the
        // history.
        assertTrue(history.lastTimestamp > 0);
        // The bundle's timestamp, not the wall clock, becomes the environment channel's
        // lastEventMillis.
        assertEquals(5000L, service.channels.channels[1].lastEventMillis);
    }

    @Test
    public void failedScaleRequestShowsItsStatus() {
        app.getAppPreferences().edit().putBoolean("gpsEnabled", true).commit();
        // Installs a SensorSet in SettingsHolder, because the listener writes its result into the
        // WGT entry there.
        SettingsHolder.INSTANCE.settings = new SensorSet(app.createSettings());
        WeightScaleCapabilitiesListener listener = new WeightScaleCapabilitiesListener();
        // This listener works with the ad-hoc service, not with the plugin service used by the
        // other tests.
        listener.service = Robolectric.buildService(ZalreToPluginAdhocService.class).create().get();
        listener.onCapabilitiesRequestFinished(0, EnumSet.noneOf(EventFlag.class),
                AntPlusWeightScalePcc.WeightScaleRequestStatus.FAIL_PLUGINS_SERVICE_VERSION, 0, false, false, false);

        WeightSensorData wgt = (WeightSensorData) SettingsHolder.INSTANCE.settings.sensors.get(SensorType2.WGT);
        // A failed request leaves weightInGram at -1 and stores the status name as the error text.
        assertEquals(-1, wgt.weightInGram);
        assertEquals("FAIL_PLUGINS_SERVICE_VERSION", wgt.error);
        assertTrue(logged("Could not request capabilities of ANT+ Weight Scale (FAIL_PLUGINS_SERVICE_VERSION)"));
    }

    @Test
    public void operatingTimeIsLoggedOncePerChannel() {
        ZalreToPluginService service = Robolectric.buildService(ZalreToPluginService.class).create().get();
        ChannelEventListener listener = new ChannelEventListener(service);
        // 3600 s is logged as 1:00:00h; the second report of 7200 s on the same channel adds no
        // line.
        listener.onNewCumulativeOperatingTime(0, EnumSet.noneOf(EventFlag.class), 3600);
        listener.onNewCumulativeOperatingTime(0, EnumSet.noneOf(EventFlag.class), 7200);
        int count = 0;
        // Counts by prefix, so a second entry with any other time would also be caught.
        for (LogEntry e : EventLog.DEFAULT.getAllItems()) if (e.message.startsWith("ANT+ sensor 'HRM' operating time")) count++;
        assertEquals(1, count);
        assertTrue(logged("ANT+ sensor 'HRM' operating time: 1:00:00h"));
    }
}
