/*
 * Opens the diagnosis activity on the default event log and checks that its list shows the logged
 * entries and picks up a new one while open. The log is a static instance, so the test clears it
 * before logging. The second entry is logged after a short sleep so its timestamp is later. Then
 * the main looper is advanced one second so the screen can refresh before the list is read again.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.log.EventLog;

import com.goebl.droidlib.activities.DiagnosisActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The diagnosis screen lists the event log, newest first, and picks up new entries while shown. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisScreenTest {

    @Test
    public void showsLoggedEntriesAndRefreshes() throws Exception {
        EventLog.DEFAULT.entries.clear();
        EventLog.DEFAULT.log(EventLog.Level.INFO, "recording started");
        ActivityController<DiagnosisActivity> controller =
                Robolectric.buildActivity(DiagnosisActivity.class).setup();
        ListView list = controller.get().listView;
        assertEquals(1, list.getAdapter().getCount());

        Thread.sleep(5); // a later timestamp than the entry shown
        EventLog.DEFAULT.log(EventLog.Level.ERROR, "gps lost");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(2, list.getAdapter().getCount());
        TextView message = list.getAdapter().getView(0, null, list).findViewById(R.id.tvMessage);
        assertEquals("gps lost", message.getText().toString());
    }
}
