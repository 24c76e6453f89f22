/*
 * Drives the map-file management screen against a fixture file in the app's OfflineMaps folder.
 * The screen lists the file and writes a compressed digest file. The file is then deleted through
 * the context menu and its confirm dialog, which also clears the chosen-map preference.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import app.mapfiles.MapFileListFragment;

import com.goebl.droidlib.mapsforge.MapsFileManageActivity;
import com.goebl.myworkouts.MyWorkoutsApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The map files screen lists the .map files in the app's folders, saves a digest, deletes one. */
@RunWith(RobolectricTestRunner.class)
public class LocalMapFilesTest {

    @Test
    public void listsSavesDigestAndDeletesMapFile() throws Exception {
        MyWorkoutsApp app = MyWorkoutsApp.instance;
        File dir = new File(app.getFilesDir(), "OfflineMaps");
        dir.mkdirs();
        File map = MapFileFixture.write(new File(dir, "alps.map"), 46.0, 6.0, 48.0, 11.0, 1600000000000L);
        // A non-map file in the same folder; the list count of 1 shows that it is left out.
        new File(dir, "notes.txt").createNewFile();
        SharedPreferences prefs = app.getAppPreferences();
        // The fixture is marked as the chosen map so the end of the test can check that deleting
        // it clears this preference.
        prefs.edit().putString("mapsforgeMapFile", map.getAbsolutePath()).commit();

        MapsFileManageActivity activity = Robolectric.buildActivity(MapsFileManageActivity.class).setup().get();
        MapFileListFragment fragment = activity.fragment;
        // The list is filled asynchronously, so the test polls for the adapter and its single row;
        // the digest file below is polled the same way.
        TestWait.until(() -> fragment.adapter != null && fragment.adapter.getCount() == 1);
        assertEquals("alps.map", fragment.mapFiles.get(0).name);
        assertEquals(2, fragment.mapFiles.get(0).dirType);
        assertEquals(map.length(), fragment.mapFiles.get(0).size);
        File digest = new File(app.getFilesDir(), "localMapsforgeFiles.json.gz");
        TestWait.until(digest::exists);

        // A RoboMenuItem carries no menu info, so getMenuInfo is overridden to give position 0,
        // the alps.map row that the delete action acts on.
        RoboMenuItem delete = new RoboMenuItem(R.id.action_delete_map) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
        assertTrue(fragment.onContextItemSelected(delete));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deletion waits for confirmation; the positive button plus an idle main looper let it run
        // before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(map.exists());
        assertEquals(0, fragment.adapter.getCount());
        assertNull(prefs.getString("mapsforgeMapFile", null));   // the deleted map was the chosen one
    }
}
