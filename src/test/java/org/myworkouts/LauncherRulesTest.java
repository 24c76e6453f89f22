/*
 * Checks two launcher rules by walking the real start path in LauncherSteps: the age gate and the
 * weekly sums on the home chart. The age test launches twice. Between the runs it clears stored
 * preferences and the static launcher gates, so the second launch behaves like a fresh install.
 * The chart test stores five workouts first and then walks a user to the home screen, where the
 * chart and the summary cells are read.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.base.StatisticsFragment;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.MainActivity;
import com.goebl.myworkouts.setup.SetupWizardActivity;
import com.goebl.myworkouts.view.VerticalBarChartView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The rules the launcher rests on: the age limit, the weekly sums of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {

    /**
     * newProcess resets the launcher's static gates and the recorder's session and state, so each
     * test begins as a fresh process would.
     */
    @Before
    public void setUp() {
        LauncherSteps.newProcess();
    }

    /** The age check at its boundary: 13 today passes, 13 tomorrow does not. */
    @Test
    public void ageLimitIsThirteenToTheDay() {
        ActivityController<MainActivity> main = LauncherSteps.launch();
        LauncherSteps.acceptTerms(main);
        Calendar tomorrow13 = Calendar.getInstance();
        // Thirteen years back, then one day forward: the user turns 13 tomorrow and is one day too
        // young, so the launcher shows the age warning instead of the setup wizard.
        tomorrow13.add(Calendar.YEAR, -13);
        tomorrow13.add(Calendar.DAY_OF_MONTH, 1);
        LauncherSteps.enterBirthDate(tomorrow13);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You must be at least 13 years old to use this app.",
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // Confirming the warning and draining the main looper lets the launcher act on the answer,
        // and isFinishing then shows the app closes instead of going on.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().isFinishing());

        main.get().getPreferences(Context.MODE_PRIVATE).edit().clear().commit();   // a new install
        // The stored birth date is dropped from the app preferences as well, and newProcess clears
        // the cached oldEnough and terms flags, so the second run reaches the date step afresh.
        MyWorkoutsApp.instance.getAppPreferences().edit().remove("bioDateOfBirth").commit();
        LauncherSteps.newProcess();
        main = LauncherSteps.launch();
        LauncherSteps.acceptTerms(main);
        // Exactly 13 years ago today is the youngest accepted birth date, so the launcher moves on
        // and starts the setup wizard for a result.
        Calendar today13 = Calendar.getInstance();
        today13.add(Calendar.YEAR, -13);
        LauncherSteps.enterBirthDate(today13);
        ShadowActivity.IntentForResult wizard = shadowOf(main.get()).getNextStartedActivityForResult();
        assertNotNull(wizard);
        assertEquals(SetupWizardActivity.class.getName(), wizard.intent.getComponent().getClassName());
    }

    /** Workouts on both sides of a week's edge land in their weeks, and the weeks sum them. */
    @Test
    public void weeklySumsOfTheHomeChart() throws Exception {
        // The minutes at 1 and 6.9 (30 + 20) fall into this week, and those at 7.1 and 13.9 (40 +
        // 10) into the week before, which is how both bars come to 0:50.
        LauncherJobsTest.storeWorkout(1, 30, 2);
        LauncherJobsTest.storeWorkout(6.9, 20, 2);
        LauncherJobsTest.storeWorkout(7.1, 40, 1);
        LauncherJobsTest.storeWorkout(13.9, 10, 3);
        LauncherJobsTest.storeWorkout(20, 90, 0);          // level 0: not counted
        ActivityController<MainActivity> main = LauncherSteps.userAtHome();
        StatisticsFragment home = (StatisticsFragment)
                main.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
        // The chart is filled after the fragment is shown, so the test polls until all 18 weekly
        // bars exist; index 17 is the current week.
        TestWait.until(() -> home.chartView.getChartData().length == 18);

        VerticalBarChartView.BarChartEntry[] bars = home.chartView.getChartData();
        assertEquals("-1", bars[17].label);                 // this week
        assertEquals("0:50", bars[17].text);
        assertEquals("-2", bars[16].label);                 // the week before
        assertEquals("0:50", bars[16].text);
        assertEquals("0:00", bars[15].text);
        // 2 and 4 match the counted workouts of this week and of all weeks, and 1:40 is 30 + 20 +
        // 40 + 10 = 100 minutes; the level-0 workout's 90 minutes appear in none of these values.
        assertEquals("2", ((TextView) main.get().findViewById(R.id.tvValue1_1)).getText().toString());
        assertEquals("4", ((TextView) main.get().findViewById(R.id.tvValue1_2)).getText().toString());
        assertEquals("1:40", ((TextView) main.get().findViewById(R.id.tvValue2_2)).getText().toString());
    }
}
