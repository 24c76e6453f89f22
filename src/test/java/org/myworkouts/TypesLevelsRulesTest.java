/*
 * Runs under Robolectric and checks the input rules of the workout type editor, the level editor
 * and the heart-rate range fragment, then the date and time picker dialogs and the trend and goal
 * trackers. Editors are driven by clicking OK and then reading error texts, toasts and whether
 * anything was saved. Dialogs are driven by setting picker values and pressing buttons, then
 * idling the main looper so posted callbacks run. The two tracker tests share fixtures:
 * storedWorkouts inserts four workouts and reads them back newest first, and goalSettings builds
 * weekly goals. Several tests read or change the shared levels and preferences of
 * MyWorkoutsApp.instance.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.data.BioCalculator;
import app.data.BioData;
import app.data.Workout;
import app.data.WorkoutLevels;
import app.data.WorkoutPrefs;
import app.datepicker.DatePickerDialogBuilder;
import app.datepicker.ForwardingListener;
import app.datepicker.TimePickerDialog;
import app.model.load.GoalTracker;
import app.model.load.StatItem;
import app.model.load.TrendTracker;
import app.provider.WorkoutDao;
import app.zones.WorkoutLevelsFragment;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.levels.WorkoutLevelEditActivity;
import com.goebl.myworkouts.types.WorkoutTypeEditActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules of the type and level editors, the date and time pickers and the statistics trackers. */
@RunWith(RobolectricTestRunner.class)
public class TypesLevelsRulesTest {

    /**
     * One day in milliseconds, 86,400,000; the L suffix keeps the product and multiples such as
     * 400 * DAY in long arithmetic.
     */
    private static final long DAY = 24 * 3600_000L;

    @Test
    public void workoutTypeAbbreviationAndName() {
        // The "create" action opens the editor for a new type, so a successful OK would insert a
        // row and set workoutUri.
        WorkoutTypeEditActivity editor = Robolectric.buildActivity(WorkoutTypeEditActivity.class,
                new Intent().setAction("create")).setup().get();
        EditText abbr = editor.findViewById(R.id.edit_wo_type_abbr);
        EditText name = editor.findViewById(R.id.edit_wo_type_name);

        abbr.setText("   ");   // blank after trimming
        name.setText("");
        // One click checks both fields, so each gets its own error instead of stopping at the
        // first failure.
        editor.findViewById(R.id.btnOK).performClick();
        assertEquals("Enter an abbreviation", abbr.getError().toString());
        assertEquals("Enter a name", name.getError().toString());

        // Six characters are one past the abbreviation limit of 5, and 51 are one past the name
        // limit of 50, so each check is hit at its boundary.
        abbr.setText("SKATES");
        name.setText("x".repeat(51));
        editor.findViewById(R.id.btnOK).performClick();
        assertEquals("At most 5 characters", abbr.getError().toString());
        assertEquals("At most 50 characters", name.getError().toString());

        // The editor stays open and workoutUri stays null, so failed checks block both finishing
        // and the insert.
        assertFalse(editor.isFinishing());
        assertNull(editor.workoutUri);   // nothing inserted
    }

    @Test
    public void boundsOfOneLevel() {
        WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();
        // Read before editing so the last assertion can show that no rejected attempt changed
        // level 2.
        int tilBefore = levels.levels[2].hrTil;
        WorkoutLevelEditActivity editor = Robolectric.buildActivity(WorkoutLevelEditActivity.class,
                new Intent().putExtra("id", 2)).setup().get();
        EditText min = editor.findViewById(R.id.edit_hr_min);
        EditText max = editor.findViewById(R.id.edit_hr_max);

        // percent of the range: 0 to 100, a number
        min.setText("abc");
        // 101 is one past the percent limit, while "abc" fails parsing before any range applies.
        max.setText("101");
        editor.findViewById(R.id.btnOK).performClick();
        assertEquals("Not a valid number", min.getError().toString());
        assertEquals("0% - 100%", max.getError().toString());

        // beats per minute: within the levels' lowest and highest heart rate, lower below upper
        ((RadioButton) editor.findViewById(R.id.workoutLevelBasis_absolute)).setChecked(true);
        min.setText("50");
        editor.findViewById(R.id.btnOK).performClick();
        assertEquals(levels.hrMin + ".." + levels.hrMax, min.getError().toString());
        // Equal bounds pass each field's own range but break the lower-below-upper rule, which is
        // reported as a toast rather than a field error.
        min.setText("140");
        max.setText("140");
        editor.findViewById(R.id.btnOK).performClick();
        assertEquals("The lower bound must be below the upper bound.", ShadowToast.getTextOfLatestToast());

        assertFalse(editor.isFinishing());
        assertEquals(tilBefore, levels.levels[2].hrTil);   // nothing saved
    }

    @Test
    public void heartRateRangeOfAllLevels() {
        WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();
        // The plain host activity takes the fragment through commitNow, which attaches it
        // synchronously so its inputs exist before the test types.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WorkoutLevelsFragment fragment = new WorkoutLevelsFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARG_EDIT_MODE", true);
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // each typed value is checked and, when valid, saved at once
        fragment.hrMinInput.setText("25");   // lowest heart rate: 30 to 110
        assertEquals("Not a valid number", fragment.hrMinInput.getError().toString());
        assertEquals(70, levels.hrMin);
        fragment.hrMinInput.setText("100");
        assertNull(fragment.hrMinInput.getError());
        assertEquals(100, levels.hrMin);
        // With hrMin now 100 the upper value must reach 120, so 115 fails although it lies within
        // 80 to 240.
        fragment.hrMaxInput.setText("115");   // at least 20 above the lowest
        assertEquals("Too small", fragment.hrMaxInput.getError().toString());
        fragment.hrMaxInput.setText("250");   // highest heart rate: 80 to 240
        assertEquals("Not a valid number", fragment.hrMaxInput.getError().toString());
        assertEquals(160, levels.hrMax);

        // estimate from age and sex: a man of 40 gets 223 - 0.9 * 40
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -40);
        born.add(Calendar.DAY_OF_MONTH, -1);
        MyWorkoutsApp.instance.getAppPreferences().edit().putString("bioGender", "m")
                .putString("bioDateOfBirth", i.v.v.storedDateFormat().format(born.getTime())).commit();
        // Selecting the menu item opens a confirmation dialog; its positive button applies the
        // estimate, and idling runs any posted work.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.estimate_hr_max));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the upper rate changes; the lower 100 set earlier stays, and the input shows the
        // new value.
        assertEquals(187, levels.hrMax);
        assertEquals(100, levels.hrMin);
        assertEquals("187", fragment.hrMaxInput.getText().toString());
    }

    @Test
    public void datePickerResult() {
        Context context = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Months are zero-based, so 1 is February and 3 is April; 1900 is divisible by 100 but not
        // 400 and so is no leap year, while 2000 is.
        assertEquals(28, new DatePickerDialogBuilder(context, 1900, 1, 1).getDaysInMonth(1900, 1));
        assertEquals(29, new DatePickerDialogBuilder(context, 2000, 1, 1).getDaysInMonth(2000, 1));
        assertEquals(30, new DatePickerDialogBuilder(context, 2023, 3, 1).getDaysInMonth(2023, 3));

        // month 2 is March; OK reports midnight of the shown day
        List<Date> picked = new ArrayList<>();
        // Opened on 5 March 1999, so the day picker allows 31 days.
        DatePickerDialogBuilder builder = new DatePickerDialogBuilder(context, 1999, 2, 5);
        builder.setOnDateSelectedListener(date -> {
            picked.add(date);
            return Unit.INSTANCE;
        });
        AlertDialog dialog = builder.show();
        assertEquals(31, builder.dayPicker.getMaxValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected value is 00:00 of that day in the default time zone.
        assertEquals(new GregorianCalendar(1999, 2, 5).getTime(), picked.get(0));

        // the day's limit follows a changed month or year
        builder.monthPicker.setValue(1);
        new unnamed.PickerValueListener(0, builder).onValueChange(builder.monthPicker, 2, 1);
        // February 1999 gives 28 days; moving the year to 2000 gives 29, so the limit depends on
        // both pickers.
        assertEquals(28, builder.dayPicker.getMaxValue());
        builder.yearPicker.setValue(2000);
        new unnamed.PickerValueListener(1, builder).onValueChange(builder.yearPicker, 1999, 2000);
        assertEquals(29, builder.dayPicker.getMaxValue());
    }

    @Test
    public void timePickerResult() {
        Context context = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> set = new ArrayList<>();

        // 12-hour clock: 15:05 shows 3 PM; 12 AM is midnight
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        TimePickerDialog twelve = new TimePickerDialog(context, 15, 5);
        twelve.setListener((hour, minute) -> set.add(hour + ":" + minute));
        AlertDialog dialog = twelve.show();
        NumberPicker hour = dialog.findViewById(R.id.picker_1);
        NumberPicker amPm = dialog.findViewById(R.id.picker_3);
        // 15 o'clock shows as hour 3 with the AM/PM picker at 1, PM.
        assertEquals(3, hour.getValue());
        assertEquals(1, amPm.getValue());
        // 12 with AM (0) is reported as hour 0, which yields "0:5" in the results.
        hour.setValue(12);
        amPm.setValue(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 24-hour clock: no AM/PM; Cancel reports nothing
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        TimePickerDialog day = new TimePickerDialog(context, 15, 5);
        // ForwardingListener wraps a lambda returning Unit, so both listener forms append to the
        // same list.
        day.setListener(new ForwardingListener((h, m) -> {
            set.add(h + ":" + m);
            return Unit.INSTANCE;
        }));
        dialog = day.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.picker_3).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same dialog object is shown again and cancelled; the final list shows Cancel adds no
        // entry.
        dialog = day.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Entries follow the OK clicks in order: the 12-hour result first, then 15:05 from the
        // 24-hour dialog.
        assertEquals(List.of("0:5", "15:5"), set);
    }

    @Test
    public void trendTrackerPeriods() {
        List<Workout> stored = storedWorkouts();
        WorkoutPrefs settings = goalSettings();
        BioCalculator bio = BioCalculator.fromSession(settings, MyWorkoutsApp.instance.getWorkoutLevels());
        TrendTracker tracker = new TrendTracker(settings, bio);
        for (Workout w : stored) tracker.addActivity(w);   // newest first

        // periods nest: week, month, year, all time; level 0 counts nowhere
        StatItem week = tracker.buckets[0];
        // Only the two-day-old workout falls in the week: one workout of 3,600,000 ms with its
        // stored figures.
        assertEquals(1, week.count, 0);
        assertEquals(3600_000L, week.du);
        assertEquals(400, week.calories);        // the stored net figure
        assertEquals(10_000, week.distanceSum);      // the entered distance
        assertEquals(120, week.ascentSum);     // the entered ascent
        // The month adds the ten-day-old workout at 150 bpm for 30 minutes; its calories come from
        // bio.caloriesFor, rounded, on top of the 400.
        long computed = Math.round(bio.caloriesFor(150, 1800_000L));   // no bio data: from the average heart rate
        assertEquals(400 + computed, tracker.buckets[1].calories);
        // The year adds nothing beyond the month's 2; all time adds the 400-day workout, giving
        // 3,600,000 + 1,800,000 + 1,200,000 ms.
        assertEquals(2, tracker.buckets[2].count, 0);
        assertEquals(3, tracker.buckets[3].count, 0);
        assertEquals(5_400_000L + 1_200_000L, tracker.buckets[3].du);

        // the goal bucket holds the weekly goals
        StatItem goal = tracker.buckets[4];
        assertEquals(3, goal.count, 0);
        // The 120-minute goal is held in milliseconds, 7,200,000, and 20 km as 20,000.
        assertEquals(120 * 60_000L, goal.du);
        assertEquals(1500, goal.calories);
        assertEquals(20_000, goal.distanceSum);
        assertEquals(300, goal.ascentSum);

        // compared with the month scaled to a week: the week holds 1 of 2 * 7/30 workouts
        tracker.recalculate(1);
        assertEquals(1 / (2 * 7 / 30d), tracker.components[0].count, 1e-3);
        assertEquals(1, tracker.components[1].count, 0);
        assertEquals(goal.count / (2 * 7 / 30d), tracker.components[4].count, 1e-3);
        // The year bucket is scaled to a 7-day span: 2 * 7/365 ≈ 0.0384 workouts.
        assertEquals(7 * DAY, tracker.scaledItems[2].actualDuration);
        assertEquals(2 * 7 / 365d, tracker.scaledItems[2].count, 1e-9);

        // an empty whole gives -1 for a part above 0, else 1
        StatItem none = new StatItem();
        assertEquals(-1, StatItem.computeComponents(week, none).count, 0);
        assertEquals(1, StatItem.computeComponents(none, none).count, 0);
    }

    @Test
    public void goalTrackerWeeks() {
        List<Workout> stored = storedWorkouts();
        WorkoutPrefs settings = goalSettings();
        BioCalculator bio = BioCalculator.fromSession(settings, MyWorkoutsApp.instance.getWorkoutLevels());
        // Four weekly bins; the tracker's own startTime anchors the future date below.
        GoalTracker tracker = new GoalTracker(settings, bio, 4);
        Workout future = new Workout();
        future.execDate = tracker.startTime + 3 * DAY;
        future.level = 1;
        future.duration = 60_000;
        tracker.addActivity(future);
        for (Workout w : stored) tracker.addActivity(w);

        // weekly bins back from now; a future date counts as this week; the year ends at 365 days
        assertEquals(2, tracker.binItems[0].count, 0);
        assertEquals(3600_000L + 60_000L, tracker.binItems[0].du);
        assertEquals(1, tracker.binItems[1].count, 0);
        assertEquals(0, tracker.binItems[2].count + tracker.binItems[3].count, 0);
        // lastYear counts the future, two-day and ten-day workouts; the 400-day one is outside it
        // and the level 0 one counts nowhere.
        assertEquals(3, tracker.lastYear.count, 0);
        // oldestTime still reaches the 400-day workout, index 3 in the newest-first list.
        assertEquals(stored.get(3).execDate, tracker.oldestTime);
        assertEquals(1500, tracker.allTime.calories);   // the goals

        settings.goalEnabled = false;
        // A tracker built after goals are turned off gets no goal count in allTime.
        assertEquals(0, new GoalTracker(settings, bio, 4).allTime.count, 0);
    }

    /**
     * Four workouts stored and read back as the statistics read them, newest first: a level 0
     * one a day ago, one 2 days ago with bio data, entered distance and ascent, one 10 days ago
     * with only an average heart rate, one 400 days ago.
     */
    private static List<Workout> storedWorkouts() {
        // The application's content resolver is used so inserted rows land where findById reads
        // them.
        WorkoutDao dao = new WorkoutDao(RuntimeEnvironment.getApplication().getContentResolver());
        // Dates are relative to the current time so each workout falls in the intended week,
        // month, year or beyond.
        long now = System.currentTimeMillis();
        List<Workout> read = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Workout w = new Workout();
            w.type = "RUN";
            // Index i picks matching entries from each array: days back, level and duration of the
            // same workout.
            w.execDate = now - new long[]{1, 2, 10, 400}[i] * DAY;
            w.level = new int[]{0, 2, 3, 1}[i];
            w.duration = new long[]{600_000, 3600_000, 1800_000, 1200_000}[i];
            if (i == 1) {
                w.bio = new BioData();
                w.bio.version = 3;
                w.bio.netCalories = 400;
                w.bio.grossCalories = 500;
                w.avgHeartRate = 10_000;   // the distanceOverride column
                w.maxHeartRate = 120;      // the inclineOverride column
            }
            if (i == 2) w.rating = 150;    // the hr_avg column
            dao.insert(w);
            // Each row is read back after insert, so the trackers see the fields as stored rather
            // than the objects as built.
            read.add(dao.findById(w.id, false));
        }
        return read;
    }

    /** The settings with weekly goals: 3 workouts, 120 min, 1500 kcal, 20 km, 300 m; net calories. */
    private static WorkoutPrefs goalSettings() {
        WorkoutPrefs settings = MyWorkoutsApp.instance.createSettings();
        settings.goalEnabled = true;
        settings.goalCount = 3;
        settings.goalDuration = 120;
        settings.goalCalories = 1500;
        settings.goalDistance = 20;
        settings.goalUnitDistance = "KM";
        settings.goalIncline = 300;
        settings.goalUnitIncline = "M";
        // With net calories on, the trackers take netCalories 400 from the bio data rather than
        // grossCalories 500.
        settings.bioNetCalories = true;
        return settings;
    }
}
