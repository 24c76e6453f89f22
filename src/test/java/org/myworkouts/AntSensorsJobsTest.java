/*
 * Robolectric tests for the ANT+ features, run against the static app, recorder and plugin state
 * shared by every test. The settings and device-search tests drive the preference screens and
 * dialogs, and main-looper idling lets their transactions and callbacks run. The sensor tests bind
 * the plugin service, restart its channels from settings written beforehand, and push events
 * through the plugin classes' send methods. The live pages and the saved workout are then checked
 * against values worked out from those events. The helpers reset, seed or install state so that
 * each test starts from the same point.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ant.plugin.WeightScaleMeasurementListener;
import app.data.PowerReading;
import app.data.SampleHistory;
import app.data.ScalarReading;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.SettingsHolder;
import app.data.SpeedSample;
import app.data.Stopwatch;
import app.data.Workout;
import app.data.WorkoutInit;
import app.data.WorkoutJson;
import app.data.WorkoutRecorder;
import app.datepicker.LiveSdmFragment;
import app.datepicker.LiveSncFragment;
import app.screens.WeightScaleFragment;
import app.settings.AntDeviceSearchFragment;
import app.settings.AntSettingsFragment;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.preferences.AntDevicePreference;
import com.goebl.myworkouts.service.ZalreToPluginAdhocService;
import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ANT+ jobs: settings, the device search, the sensor service and the weight scale screen. */
@RunWith(RobolectricTestRunner.class)
public class AntSensorsJobsTest {

    /**
     * The single app instance, used to reach the preferences and to build settings from them.
     */
    private final MyWorkoutsApp app = MyWorkoutsApp.instance;

    /**
     * All of the state touched here is static, so it must be cleared after each test or it carries
     * over into the next one.
     */
    @After
    public void reset() {
        // Preferences written in a test are not undone here; only the ANT and recorder state is
        // reset.
        resetAnt();
    }

    /** No sensor in range, no workout running. */
    static void resetAnt() {
        // Empties the devices that a search or channel will find, so a test only sees the device
        // numbers it adds itself.
        AntPluginPcc.devicesInRange.clear();
        WorkoutRecorder.instance.session = null;
        WorkoutRecorder.instance.state = Stopwatch.State.NOT_STARTED;
        // Drops the held settings so the next reader rebuilds them from the current preferences.
        SettingsHolder.INSTANCE.settings = null;
    }

    /** A workout session with the sensors the settings enable; its stopwatch in the given state. */
    static SessionSensors startSession(Stopwatch.State state) {
        // The settings are built from the preferences at this moment, so a test must write its
        // sensor preferences before calling this.
        SessionSensors session = new SessionSensors(MyWorkoutsApp.instance.createSettings(), new WorkoutInit());
        session.startSession(System.currentTimeMillis());
        // Puts the session and state on the recorder directly, without going through the recording
        // start flow.
        WorkoutRecorder.instance.session = session;
        WorkoutRecorder.instance.state = state;
        return session;
    }

    /** Installs the ANT radio service on the phone, which ANT+ needs. */
    static void installAntRadioService() {
        // Without a package of this name on the phone, the settings screen shows only the
        // not-supported entry, as the first test checks.
        PackageInfo radio = new PackageInfo();
        radio.packageName = "com.dsi.ant.service.socket";
        shadowOf(MyWorkoutsApp.instance.getPackageManager()).installPackage(radio);
    }

    @Test
    public void antSettingsScreen() {
        // Before the radio package is installed, only the not-supported entry is present and the
        // sensor entries are absent.
        AntSettingsFragment none = SettingsScreensTest.show(new AntSettingsFragment());
        assertNotNull(none.findPreference("antNotSupported"));
        assertNull(none.findPreference("antHrmEnabled"));

        installAntRadioService();
        // A stored device number should appear as that entry's summary once the screen is rebuilt.
        app.getAppPreferences().edit().putString("antCadDeviceNr", "4711").commit();
        AntSettingsFragment settings = SettingsScreensTest.show(new AntSettingsFragment());
        assertEquals("Used while recording", settings.findPreference("antHrmEnabled").getSummary().toString());
        AntDevicePreference hrm = settings.findPreference("antHrmDeviceNr");
        assertEquals("HRM", hrm.deviceAttribute);
        assertEquals("No sensor chosen", hrm.getSummary().toString());
        assertEquals("4711", settings.findPreference("antCadDeviceNr").getSummary().toString());
        // The wheel circumference is never written in this test, so this summary comes from its
        // default value.
        assertEquals("2095 mm (209.5 cm)", settings.findPreference("antSpdWheelCF").getSummary().toString());
        assertNull(settings.findPreference("antWgtEnabled"));
        assertNotNull(settings.findPreference("antAbout").getIntent());
    }

    @Test
    public void searchForAntDeviceStoresTheChosenNumber() {
        installAntRadioService();
        // The only device in range, so this is the number the search dialog must report.
        AntPluginPcc.devicesInRange.add(31337);
        AntSettingsFragment settings = SettingsScreensTest.show(new AntSettingsFragment());
        settings.findPreference("antSdmDeviceNr").performClick();
        // Lets the dialog fragment transaction commit so that it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AntDeviceSearchFragment search = (AntDeviceSearchFragment) settings.getParentFragmentManager()
                .findFragmentByTag("ANT_FRAGMENT_TAG");
        AlertDialog dialog = (AlertDialog) search.getDialog();
        TextView number = dialog.findViewById(R.id.textDeviceNr);
        // Before any search the number field shows the placeholder.
        assertEquals("<?>", number.getText().toString());

        ((Button) dialog.findViewById(R.id.buttonSearchDevice)).performClick();
        // Delivers the search result to the dialog on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31337", number.getText().toString());
        assertEquals("Sensor found", ((TextView) dialog.findViewById(R.id.textStatus)).getText().toString());

        // Confirming the dialog writes the found number to the preferences and refreshes the
        // entry's summary.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31337", app.getAppPreferences().getString("antSdmDeviceNr", null));
        assertEquals("31337", settings.findPreference("antSdmDeviceNr").getSummary().toString());
    }

    @Test
    public void pluginServiceRecordsTheHeartRate() {
        installAntRadioService();
        AntPluginPcc.devicesInRange.add(12345);
        // Written before startSession and restartChannels, which both read the settings built from
        // these preferences.
        app.getAppPreferences().edit().putBoolean("antHrmEnabled", true).putString("antHrmDeviceNr", "12345").commit();
        SessionSensors session = startSession(Stopwatch.State.RUNNING);

        // as the data collector starts it: bind, then restart the channels from the settings
        ZalreToPluginService service = Robolectric.buildService(ZalreToPluginService.class).create().get();
        ((ZalreToPluginService.LocalBinder) service.onBind(new Intent())).getService()
                .restartChannels(app.createSettings(), true);
        // Runs the queued connection callbacks so that the heart-rate channel reaches the tracking
        // state.
        shadowOf(Looper.getMainLooper()).idle();

        // Channel 0 carries the heart-rate monitor; channel 1 has no plugin because only the heart
        // rate is enabled.
        ZalreToPluginService.DeviceConnection hrm = service.channels.channels[0];
        assertEquals(DeviceState.TRACKING, hrm.state);
        assertEquals(12345, hrm.pcc.getAntDeviceNumber());
        assertFalse(service.channels.channels[1].hasPcc());   // the others are off

        long now = System.currentTimeMillis();
        ((AntPlusHeartRatePcc) hrm.pcc).sendHeartRateData(now, 142, 7, new BigDecimal("3.5"));
        SampleHistory history = session.sensorModules.get(SensorType2.HRM);
        // The heart rate of 142 arrives in the power field of the session's HRM sample sink.
        assertEquals(142, ((PowerReading) history.sink).power);
        assertTrue(history.lastTimestamp > 0);
        // The channel keeps the timestamp passed with the event, not the time it was received.
        assertEquals(now, hrm.lastEventMillis);
    }

    @Test
    public void pluginServiceRecordsFootPodAndSpeedCadence() {
        installAntRadioService();
        // No device numbers are set for these sensors; 2001 is the only device in range.
        AntPluginPcc.devicesInRange.add(2001);
        app.getAppPreferences().edit().putBoolean("antSdmEnabled", true).putBoolean("antSncEnabled", true)
                .putString("antSpdWheelCF", "2000").commit();
        RecordingJobsTest.startRecording(prefs -> { });
        ZalreToPluginService service = Robolectric.buildService(ZalreToPluginService.class).create().get();
        ((ZalreToPluginService.LocalBinder) service.onBind(new Intent())).getService()
                .restartChannels(app.createSettings(), true);
        shadowOf(Looper.getMainLooper()).idle();

        // the foot pod: 2.5 m/s, 88 strides/min, then 100 strides, 250.5 m and 30 kcal more
        AntPlusStrideSdmPcc sdm = (AntPlusStrideSdmPcc) service.channels.channels[3].pcc;
        long now = System.currentTimeMillis();
        // The second event below adds 100 strides (500 to 600), 250.5 m (1000 to 1250.5) and 30
        // kcal (100 to 130).
        sdm.sendStrideData(now, new BigDecimal("2.5"), new BigDecimal("88"), 500, new BigDecimal("1000"), 100);
        // Puts the two events two seconds apart on the clock.
        SystemClock.sleep(2000);
        sdm.sendStrideData(now, new BigDecimal("2.5"), new BigDecimal("88"), 600, new BigDecimal("1250.5"), 130);
        LiveSdmFragment sdmPage = new LiveSdmFragment();
        AppCompatActivity activity = LiveScreensTest.show(sdmPage);
        sdmPage.updateValues();
        // Pace from 2.5 m/s: 1000 m / 2.5 m/s = 400 s per km, shown as 6:40.
        assertEquals("6:40", LiveScreensTest.text(activity, R.id.value_sdm_pace));
        // Formatted with String.format, so the decimal separator follows the default locale as the
        // page does.
        assertEquals(String.format("%.1f", 88f), LiveScreensTest.text(activity, R.id.value_sdm_cadence));
        assertEquals("200", LiveScreensTest.text(activity, R.id.value_sdm_strides));
        // The 250.5 m distance difference is shown as whole metres.
        assertEquals("250 m", LiveScreensTest.text(activity, R.id.value_sdm_distance));
        assertEquals("30", LiveScreensTest.text(activity, R.id.value_sdm_calories));

        // the combined sensor, wheel 2.000 m: 4 wheel turns in 1 s, 3 crank turns in 2 s
        ZalreToPluginService.DeviceConnection snc = service.channels.channels[4];
        AntPlusBikeSpeedDistancePcc speed = (AntPlusBikeSpeedDistancePcc) snc.pcc;
        AntPlusBikeCadencePcc cadence = (AntPlusBikeCadencePcc) snc.secondaryPcc;
        // The event times and revolution counts give the values checked below: speed goes from 10
        // to 11 s and from 100 to 104 wheel turns, and cadence goes from 10 to 12 s and from 50 to
        // 53 crank turns.
        speed.sendSpeedData(now, new BigDecimal("10"), 100);
        cadence.sendCadenceData(now, new BigDecimal("10"), 50);
        SystemClock.sleep(2000);
        speed.sendSpeedData(now, new BigDecimal("11"), 104);
        cadence.sendCadenceData(now, new BigDecimal("12"), 53);
        cadence.sendBatteryStatus(now, new BigDecimal("2.987"), BatteryStatus.UNRECOGNIZED);
        LiveSncFragment sncPage = new LiveSncFragment();
        activity = LiveScreensTest.show(sncPage);
        sncPage.updateValues();
        // 4 turns × 2.000 m in 1 s = 8 m/s = 28.8 km/h.
        assertEquals(String.format("%.1fkm/h", 28.8f), LiveScreensTest.text(activity, R.id.value_sdm_speed));
        assertEquals("4", LiveScreensTest.text(activity, R.id.value_wheel_revs));
        assertEquals("3", LiveScreensTest.text(activity, R.id.value_crank_revs));
        // The 2.987 V battery voltage is logged rounded to two decimals.
        assertTrue(AntSensorsRulesTest.logged("ANT+ sensor 'S_C' battery status: 2.99V"));

        // Pauses the recorder before the workout is built from the recording.
        WorkoutRecorder.instance.pause();
        Workout saved = WorkoutJson.workoutFromRecording("ant");
        // The saved pressureSeries span is the foot pod's 2.5 m/s, and the temperatureSeries span
        // is the 8 m/s wheel speed, each encoded by its range.
        assertEquals(ScalarReading.LOW_RANGE.toShort(2.5f), saved.getData().pressureSeries.span);
        assertEquals(SpeedSample.RANGE_MS.toShort(8f), saved.getData().temperatureSeries.span);
        assertNotNull(saved.getData().speedSeries);

        // a separate speed sensor (channel 5) without the combined one: 5 wheel turns in 1 s
        app.getAppPreferences().edit().putBoolean("antSncEnabled", false).putBoolean("antSpdEnabled", true).commit();
        RecordingJobsTest.startRecording(prefs -> { });
        // The channels must be restarted with the new settings for channel 5 to get its plugin.
        service.restartChannels(app.createSettings(), true);
        shadowOf(Looper.getMainLooper()).idle();
        AntPlusBikeSpeedDistancePcc separate = (AntPlusBikeSpeedDistancePcc) service.channels.channels[5].pcc;
        // 5 wheel turns (200 to 205) in 1 s (20 to 21) with the 2.000 m wheel gives 10 m/s.
        separate.sendSpeedData(now, new BigDecimal("20"), 200);
        SystemClock.sleep(2000);
        separate.sendSpeedData(now, new BigDecimal("21"), 205);
        // Reuses the speed page shown earlier, which now reads the separate sensor: 10 m/s = 36
        // km/h.
        sncPage.updateValues();
        assertEquals(String.format("%.1fkm/h", 36f), LiveScreensTest.text(activity, R.id.value_sdm_speed));
        WorkoutRecorder.instance.pause();
        // The temperatureSeries span of the new recording holds the 10 m/s speed.
        assertEquals(SpeedSample.RANGE_MS.toShort(10f), WorkoutJson.workoutFromRecording("ant").getData().temperatureSeries.span);
    }

    @Test
    public void weightScaleScreen() throws InterruptedException {
        // the weight entry of the shared sensor set comes with the GPS setting (app.data.SensorSet)
        app.getAppPreferences().edit().putBoolean("gpsEnabled", true).commit();
        // A birth date 30 years and one day ago, so the 30th birthday has already passed and the
        // age works out to 30.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        born.add(Calendar.DAY_OF_MONTH, -1);
        app.getAppPreferences().edit().putString("bioGender", "f").putString("bioHeight", "168")
                .putString("bioDateOfBirth", new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(born.getTime())).commit();
        // The adhoc service is created by hand and then registered with the shadow app, so the
        // fragment's bind request receives this instance's binder.
        ZalreToPluginAdhocService service = Robolectric.buildService(ZalreToPluginAdhocService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZalreToPluginAdhocService.class), service.onBind(new Intent()));
        WeightScaleFragment screen = SettingsScreensTest.show(new WeightScaleFragment());
        TextView deviceNr = screen.getView().findViewById(R.id.value_wgt_device_nr);
        // The text is set asynchronously, so the test waits until it is filled.
        TestWait.until(() -> deviceNr.getText().length() > 0);
        assertEquals("Searching for an ANT+ weight scale…", deviceNr.getText().toString());
        // The basic request button stays disabled while the scale is still being searched for.
        assertFalse(screen.getView().findViewById(R.id.btn_wgt_request_basic).isEnabled());

        // the scale answers a measurement
        AntPlusWeightScalePcc.AdvancedMeasurement m = new AntPlusWeightScalePcc.AdvancedMeasurement();
        m.bodyWeight = new BigDecimal("72.35");
        m.bodyFatPercentage = new BigDecimal("18.2");
        m.basalMetabolicRate = new BigDecimal("1650.4");
        // Feeds a successful measurement straight into the listener, as if the scale had answered.
        new WeightScaleMeasurementListener(service).onAdvancedMeasurementFinished(0, EnumSet.noneOf(EventFlag.class),
                AntPlusWeightScalePcc.WeightScaleRequestStatus.SUCCESS, m);
        TextView weight = screen.getView().findViewById(R.id.value_wgt_weight);
        TestWait.until(() -> weight.getText().toString().equals("72.35 kg"));
        // Body fat is shown with two decimals, basal metabolic rate as whole kcal, and the bone
        // mass that was never set as "--".
        assertEquals("18.20%", ((TextView) screen.getView().findViewById(R.id.value_wgt_bodyFatPercentage)).getText().toString());
        assertEquals("1650 kcal", ((TextView) screen.getView().findViewById(R.id.value_wgt_basalMetabolicRate)).getText().toString());
        assertEquals("--", ((TextView) screen.getView().findViewById(R.id.value_wgt_boneMass)).getText().toString());

        // an advanced measurement is asked for with the user's own profile
        AntPlusWeightScalePcc.UserProfile[] sent = new AntPlusWeightScalePcc.UserProfile[1];
        // Replaces the channel's plugin with one that only records the profile it is asked with.
        service.channels.channels[0].pcc = new AntPlusWeightScalePcc() {
            @Override
            public boolean requestAdvancedMeasurement(IAdvancedMeasurementFinishedReceiver receiver, UserProfile profile) {
                sent[0] = profile;
                return true;
            }
        };
        // The click sends its request through the replaced plugin, so sent[0] holds the profile
        // built from the gender, height and birth date preferences.
        screen.getView().findViewById(R.id.btn_wgt_request_advanced).performClick();
        assertEquals(AntPlusWeightScalePcc.Gender.FEMALE, sent[0].gender);
        assertEquals(30, sent[0].age);
        assertEquals(168, sent[0].height);
    }
}
