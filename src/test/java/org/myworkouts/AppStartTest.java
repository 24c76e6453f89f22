/*
 * Robolectric tests of what the Application sets up on start and of the settings it builds from
 * its preferences. The first test reads the state start-up creates: device preferences with an id,
 * workout levels, sensor profiles, notification channels, analytics and an EventBus subscriber;
 * the second checks how stored values are corrected when settings are created.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import app.analytics.AnalyticsTracker;
import app.data.WorkoutLevels;
import app.data.WorkoutPrefs;
import app.mapfiles.TrackRecord;

import com.goebl.myworkouts.MyWorkoutsApp;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application as the manifest names it: preferences, levels, profiles, channels, analytics. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationLoadsItsStateOnStart() {
        MyWorkoutsApp app = (MyWorkoutsApp) RuntimeEnvironment.getApplication();
        // Robolectric creates the application named in the manifest, and that instance is also the
        // static MyWorkoutsApp.instance.
        assertSame(app, MyWorkoutsApp.instance);

        SharedPreferences device = app.getPreferences();        // waits for the loading task
        assertSame(app.getSharedPreferences("device_prefs", Context.MODE_PRIVATE), device);
        // A non-empty sync.deviceId shows that start-up wrote an id, since the fallback here is
        // empty.
        assertFalse(device.getString("sync.deviceId", "").isEmpty());

        WorkoutLevels levels = app.getWorkoutLevels();     // no levels.json.gz: from the arrays
        assertEquals(6, levels.levels.length);
        assertEquals("RE", levels.levels[0].abbr);
        assertEquals("Peak", levels.levels[5].name);

        // The first sensor profile has id 1, the same id that createSettings picks below.
        assertEquals(1, app.getSensorProfiles().getProfiles().get(0).id);
        assertEquals(3, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertNotNull(AnalyticsTracker.getInstance().firebaseAnalytics);
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(TrackRecord.class));
    }

    @Test
    public void settingsComeFromMigratedPreferences() {
        MyWorkoutsApp app = (MyWorkoutsApp) RuntimeEnvironment.getApplication();
        assertEquals(2445, app.getAppPreferences().getInt("prefsVersion", 0));
        // 300 overwrites the stored value so the test can see it clamped when settings are built.
        app.getAppPreferences().edit().putString("hrmFreqFrom", "300").putBoolean("antHrmEnabled", true).commit();

        WorkoutPrefs prefs = app.createSettings();
        assertEquals(135, prefs.hrmFreqTil);      // default written by the migration
        assertEquals(240, prefs.hrmFreqFrom);     // clamped to the heart-rate range
        assertEquals(1, prefs.sensorProfileId);
        assertFalse(prefs.antHrmEnabled);         // no ANT radio service on this device
    }
}
