/*
 * Drives the special-functions menu of SpecialActivity under Robolectric and checks that each
 * tapped entry either starts an activity or enqueues a job. The helpers read results from two
 * places. startedActivity pops the next intent the activity's shadow recorded. enqueuedJob asks
 * the application's JobScheduler for the pending job with a given id and returns its service
 * class. The entries that open screens are checked first. The delete entry only schedules its job
 * after its confirmation dialog is accepted and the main looper is idled.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.activities.ImportGpxActivity;
import com.goebl.myworkouts.activities.ImportWorkoutsByPickerActivity;
import com.goebl.myworkouts.service.DeleteWorkoutsIntentService;
import com.goebl.myworkouts.service.ExportWorkoutsIntentService;
import com.goebl.myworkouts.service.RecalcWorkoutsIntentService;
import com.goebl.myworkouts.special.SpecialActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The special menu (the drawer's "Special functions"): each visible entry starts its job. */
@RunWith(RobolectricTestRunner.class)
public class SpecialMenuJobsTest {

    /**
     * The application context; its JOB_SCHEDULER_SERVICE is the scheduler in which the menu's jobs
     * are looked up.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private String startedActivity(SpecialActivity activity) {
        // getNextStartedActivity consumes the recorded intent, so each call made right after a tap
        // returns the activity that tap started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private String enqueuedJob(int jobId) {
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getPendingJob returns null when no job with that id is pending, so a missing job fails
        // here with a NullPointerException rather than an assertion message.
        return jobs.getPendingJob(jobId).getService().getClassName();
    }

    @Test
    public void specialMenuStartsItsJobs() {
        SpecialActivity activity = Robolectric.buildActivity(SpecialActivity.class).setup().get();
        // The menu list is the ListFragment found by the tag "settings".
        ListFragment menu = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
        ListView list = menu.getListView();

        // help, import GPX, export all, import a backup, delete all, recalculate all (no other app variant)
        assertEquals(6, list.getAdapter().getCount());
        // Each adapter item is a Map whose "title" key holds the entry label. The position-based
        // clicks below rely on this order.
        assertEquals("Import a GPX track", ((Map<?, ?>) list.getAdapter().getItem(1)).get("title"));

        // Positions 0, 1 and 3 open screens, so each is checked right after its click through the
        // next started intent.
        list.performItemClick(null, 0, 0);
        assertEquals(InfoActivity.class.getName(), startedActivity(activity));
        list.performItemClick(null, 1, 1);
        assertEquals(ImportGpxActivity.class.getName(), startedActivity(activity));
        list.performItemClick(null, 3, 3);
        assertEquals(ImportWorkoutsByPickerActivity.class.getName(), startedActivity(activity));

        // Positions 2 and 5 schedule work instead of starting an activity, so they are checked in
        // the scheduler by job id.
        list.performItemClick(null, 2, 2);
        assertEquals(ExportWorkoutsIntentService.class.getName(), enqueuedJob(21047));
        list.performItemClick(null, 5, 5);
        assertEquals(RecalcWorkoutsIntentService.class.getName(), enqueuedJob(21044));

        // delete all asks first
        list.performItemClick(null, 4, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work queued by the confirmation click has run before the
        // delete job is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeleteWorkoutsIntentService.class.getName(), enqueuedJob(21045));
    }
}
