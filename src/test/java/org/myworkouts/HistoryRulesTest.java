/*
 * Checks how the history screens turn stored workout values into text. The facts tests attach a
 * WorkoutFactsFragment to a themed host and read cells by row id and column. The tab, share and
 * list tests first insert the workout through WorkoutDao, then open the screen by its content URI
 * or list fragment. Some tests commit a unit or calorie preference before building the screen, and
 * the expected strings follow from those preferences.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.base.WorkoutListFragment;
import app.datepicker.FactsTableLayout;
import app.datepicker.WorkoutFactsFragment;
import app.data.BioData;
import app.data.HistogramData;
import app.data.Workout;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider.Workouts;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.PaceTemplateBinder;
import com.goebl.myworkouts.activities.ShareWorkoutActivity;
import com.goebl.myworkouts.view.WorkoutViewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules behind the history screens: facts values and units, the pace template, tabs per data. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

    /**
     * Robolectric's application context; its content resolver reaches the app's provider for the
     * inserts below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the workout on the fragment before it is added, and commitNow attaches it
     * synchronously, so getView already returns the built view.
     */
    private static View showFacts(Workout workout) {
        AppCompatActivity host = RecordingJobsTest.themedActivity();
        WorkoutFactsFragment facts = new WorkoutFactsFragment();
        facts.workout = workout;
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, facts).commitNow();
        return facts.getView();
    }

    /**
     * Reads the text of one value cell of a FactsTableLayout row; position is the column index
     * into valueViews, starting at 0.
     */
    private static String value(View facts, int rowId, int position) {
        return ((FactsTableLayout) facts.findViewById(rowId)).valueViews[position].getText().toString();
    }

    /**
     * Builds a one-bucket HistogramData: min goes to startOffset, max to step and avg to span,
     * each cast to short, so inputs must stay within -32768..32767 (9900 below fits); the single
     * bucket counts 1000.
     */
    private static HistogramData series(int min, int max, int avg) {
        HistogramData h = new HistogramData();
        h.startOffset = (short) min;
        h.step = (short) max;
        h.span = (short) avg;
        h.counts = new long[]{1000};
        return h;
    }

    @Test
    public void factsShowEnteredDistanceAndAscentWithoutTrack() {
        Workout entered = HistoryJobsTest.plainWorkout(1_700_000_000_000L, "hike");
        entered.avgHeartRate = 12_345;   // the distance entered by hand (distanceOverride), m
        entered.maxHeartRate = 321;      // the ascent entered by hand (inclineOverride), m
        entered.loadState = Workout.LoadState.FULL;
        View facts = showFacts(entered);

        // With no track, 12,345 m shows in kilometres with two decimals as 12.35 km, and the
        // second column shows 321 m; the second track row is hidden.
        assertEquals("12.35 km", value(facts, R.id.row_track1, 0));
        assertEquals("321 m", value(facts, R.id.row_track1, 1));
        assertEquals(View.GONE, facts.findViewById(R.id.row_track2).getVisibility());
        // The 30:00 duration comes from the plainWorkout fixture.
        assertEquals("30:00", ((TextView) facts.findViewById(R.id.wo_duration)).getText().toString());
    }

    @Test
    public void factsShowWeightInTheBodyWeightUnit() {
        // Committed before the fragment is built, so the facts already use pounds.
        MyWorkoutsApp.instance.getAppPreferences().edit().putString("unitBodyWeight", "POUNDS").commit();
        Workout workout = HistoryJobsTest.plainWorkout(1_700_000_000_000L, "run");
        workout.loadState = Workout.LoadState.FULL;
        workout.bio = new BioData();
        workout.bio.weight = 70f;
        workout.bio.netCalories = 380;
        workout.bio.grossCalories = 420;
        View facts = showFacts(workout);

        // 70 kg × 2.20462 ≈ 154.3, shown rounded as 154 lb; calories stay in kcal, with net in the
        // first column and gross in the second.
        assertEquals("154 lb", value(facts, R.id.row_cal2, 1));
        assertEquals("380 kcal", value(facts, R.id.row_cal1, 0));
        assertEquals("420 kcal", value(facts, R.id.row_cal1, 1));
    }

    @Test
    public void factsShowEachSpeedSensorInItsOwnSection() {
        Workout workout = HistoryJobsTest.workoutWithHeartRate();
        workout.data.temperatureSeries = series(100, 900, 500);   // bike speed ("bikeSpeed"), cm/s
        View facts = showFacts(workout);

        // Data in temperatureSeries shows the bike-speed section and leaves the plain speed
        // section hidden.
        assertEquals(View.VISIBLE, facts.findViewById(R.id.partial_facts_bike_spd).getVisibility());
        assertEquals(View.GONE, facts.findViewById(R.id.partial_facts_spd).getVisibility());
        // The first cell shows startOffset: 100 cm/s = 1 m/s = 3.6 km/h; a decimal comma is
        // replaced so the check passes under either decimal style.
        assertEquals("3.6 km/h", value(facts, R.id.row_bike_spd1, 0).replace(',', '.'));
        // The average, in the third heart-rate column, comes from the workoutWithHeartRate
        // fixture.
        assertEquals("135 bpm avg", value(facts, R.id.row_hr1, 2));
    }

    @Test
    public void workoutViewTabsFollowTheStoredSensorData() {
        Workout workout = HistoryJobsTest.workoutWithHeartRate();
        workout.data.speedSeries = series(60, 95, 80);       // cadence ("cad")
        workout.data.powerSeries = series(9000, 9900, 9500); // pressure ("pressure")
        // The workout must be stored, because the activity loads it by the URI built from
        // workout.id after the insert.
        new WorkoutDao(context.getContentResolver()).insert(workout);

        Intent open = new Intent(context, WorkoutViewActivity.class).putExtra(HistoryJobsTest.WORKOUT_EXTRA,
                ContentUris.withAppendedId(Workouts.contentUriSlash, workout.id));
        // setup() runs create, start and resume, so the pager and its adapter exist.
        WorkoutViewActivity activity = Robolectric.buildActivity(WorkoutViewActivity.class, open).setup().get();
        WorkoutViewActivity.WorkoutPagerAdapter tabs =
                (WorkoutViewActivity.WorkoutPagerAdapter) ((ViewPager) activity.findViewById(R.id.vpPager)).getAdapter();

        // facts, sensor overview, map, elevation, heart rate, cadence, pressure
        assertEquals(7, tabs.getCount());
        // tabTypes holds the type code for each page position; copying it into an int array lets
        // Arrays.toString give one comparable string.
        int[] types = new int[7];
        for (int i = 0; i < 7; i++) types[i] = tabs.tabTypes.get(i);
        // Cadence data adds type 6 at position 5 and pressure data adds type 10 at position 6,
        // after the codes 0 to 4.
        assertEquals("[0, 1, 2, 3, 4, 6, 10]", java.util.Arrays.toString(types));
        // Icons are looked up by position, so position 5 carries the cadence icon.
        assertEquals(R.drawable.ic_tab_cad, tabs.getIconResId(5));
    }

    @Test
    public void paceTemplateShowsSpeedInTheSpeedUnitAndCapturesAfterTheMapDrew() {
        // Miles per hour is committed before the share screen opens.
        MyWorkoutsApp.instance.getAppPreferences().edit().putString("unitSpeed", "MILES_PER_HOUR").commit();
        Workout workout = HistoryJobsTest.workoutWithHeartRate();
        new WorkoutDao(context.getContentResolver()).insert(workout);
        Intent open = new Intent(context, ShareWorkoutActivity.class).putExtra(HistoryJobsTest.WORKOUT_EXTRA,
                ContentUris.withAppendedId(Workouts.contentUriSlash, workout.id));
        ShareWorkoutActivity activity = Robolectric.buildActivity(ShareWorkoutActivity.class, open).setup().get();
        // Kept so the test can later check that the delayed capture replaced the bitmap.
        Bitmap before = activity.shareBitmap;

        View template = LayoutInflater.from(activity).inflate(R.layout.share_workout_map, null);
        // Fills a freshly inflated share template, separate from the activity's own views.
        new PaceTemplateBinder(activity).invoke(template);
        // getSpeedMoving is in cm/s: dividing by 100 gives m/s, and 1 m/s is 2.236936 mph, so 300
        // cm/s becomes 6.7 mph; String.format uses the default locale.
        double mph = workout.data.meta.getSpeedMoving() / 100d * 2.236936292054402d;
        assertEquals(String.format("%.1f", mph),
                ((TextView) template.findViewById(R.id.template_pace)).getText().toString());
        assertEquals("mph", ((TextView) template.findViewById(R.id.template_pace_unit)).getText().toString());
        // The 00:59 duration comes from the fixture workout.
        assertEquals("00:59", ((TextView) template.findViewById(R.id.template_duration)).getText().toString());

        // the map is captured 5 s later, as the shared image and the kept map image
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six seconds of main-looper time pass the 5 s delay; the capture then yields a new bitmap
        // object, and that same object serves as both the share and the map image.
        assertNotSame(before, activity.shareBitmap);
        assertSame(activity.shareBitmap, activity.mapBitmap);
    }

    @Test
    public void historyRowsShowEnteredOrTrackDistanceAndTheChosenCalories() throws Exception {
        // With net calories off, the rows show gross calories.
        MyWorkoutsApp.instance.getAppPreferences().edit().putBoolean("bioNetCalories", false).commit();
        WorkoutDao dao = new WorkoutDao(context.getContentResolver());
        Workout tracked = HistoryJobsTest.workoutWithHeartRate();
        dao.insert(tracked);
        Workout entered = HistoryJobsTest.workoutWithHeartRate();
        // One day earlier is 86,400,000 ms; the test expects this workout in the second row, so
        // rows run newest first.
        entered.execDate -= 86_400_000L;
        entered.avgHeartRate = 5_000;   // the distance entered by hand wins over the track's
        dao.insert(entered);

        AppCompatActivity host = RecordingJobsTest.themedActivity();
        WorkoutListFragment list = new WorkoutListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // Rows are built only after the adapter holds both workouts, since the list fills after
        // the fragment is attached.
        TestWait.until(() -> list.adapter.getCount() == 2);
        // A null convertView makes the adapter build each row fresh.
        View first = list.adapter.getView(0, null, list.getListView());
        View second = list.adapter.getView(1, null, list.getListView());

        assertEquals("135 bpm", text(first, R.id.wo_hr_avg));
        assertEquals("420 kcal", text(first, R.id.tv_calories));   // gross, as chosen
        // The tracked workout has no entered distance, so its row shows the track distance from
        // meta, in metres.
        assertEquals(tracked.data.meta.getDistance() + " m", text(first, R.id.tv_distance));   // metres by default
        // The entered 5,000 m shows on the second row, with a grouping comma in the number.
        assertEquals("5,000 m", text(second, R.id.tv_distance));
    }

    /**
     * Text of a view found by id inside one list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
