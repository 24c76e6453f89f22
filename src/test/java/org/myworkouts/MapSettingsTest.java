/*
 * Checks that the mapsforgeMapFile preference is taken from the first downloaded map, is changed
 * by a choice made in the map manager, and is cleared when the chosen file is deleted. It also
 * checks that the settings screen summarises that preference. Downloads and deletions arrive as
 * records posted on the default EventBus. The preference screen is hosted in a bare
 * AppCompatActivity so that its click and result handling can be driven directly.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import app.mapfiles.BaseRecord;
import app.mapfiles.RouteRecord;
import app.mapfiles.TrackRecord;
import app.settings.MapSettingsFragment;

import com.goebl.droidlib.mapsforge.MapsFileManageActivity;
import com.goebl.myworkouts.MyWorkoutsApp;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map settings show the chosen map file, which follows choices, downloads and deletions. */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

    @Test
    public void mapFilePreferenceFollowsChoicesAndEvents() {
        SharedPreferences prefs = MyWorkoutsApp.instance.getAppPreferences();
        // A path inside the app's files directory, so the summary can show it relative to that
        // folder.
        String downloaded = new File(MyWorkoutsApp.instance.getFilesDir(), "OfflineMaps/alps.map").getAbsolutePath();
        post(new RouteRecord(), downloaded);                       // first download becomes the map
        assertEquals(downloaded, prefs.getString("mapsforgeMapFile", null));
        post(new RouteRecord(), "/other/berlin.map");              // a later one does not replace it
        assertEquals(downloaded, prefs.getString("mapsforgeMapFile", null));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Applied before the fragment is added so its views inflate with the app theme.
        activity.setTheme(R.style.AppTheme);
        MapSettingsFragment fragment = new MapSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Preference mapFile = fragment.findPreference("mapsforgeMapFile");
        // The files-directory prefix of the path is replaced by a bracketed folder label.
        assertEquals("Map file: [App folder (internal)]/OfflineMaps/alps.map", mapFile.getSummary().toString());

        mapFile.performClick();
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsFileManageActivity.class.getName(), manage.getComponent().getClassName());
        // The manage screen receives the current path, which is still the first download.
        assertEquals(downloaded, manage.getStringExtra("OPTION_CURRENT_MAP_PATH"));
        // Delivers the manage screen's selection the way its result would arrive; the
        // selectedMapPath extra becomes the new preference value.
        fragment.onActivityResult(6705, Activity.RESULT_OK, new Intent().putExtra("selectedMapPath", "/maps/b.map"));
        assertEquals("/maps/b.map", prefs.getString("mapsforgeMapFile", null));

        post(new TrackRecord(), "/maps/b.map");                    // the chosen map was deleted
        assertNull(prefs.getString("mapsforgeMapFile", null));
    }

    /**
     * Posts the record with its title set to the map path, then idles the main looper so that
     * main-thread subscribers have handled it before the next assertion.
     */
    private static void post(BaseRecord record, String path) {
        record.title = path;
        EventBus.getDefault().post(record);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
