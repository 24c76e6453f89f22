/*
 * Serves a one-file map catalog from an in-process HTTP server and points the catalog URL
 * preference at it. The download screen is then walked from the root list into the sub-directory
 * and onto the file. The walk ends in the download options screen, whose summary names the chosen
 * file.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import app.mapfiles.MapFileAdapter;

import com.goebl.droidlib.mapsforge.MapsFileDownloadActivity;
import com.goebl.droidlib.mapsforge.MapsFileDownloadOptionsActivity;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map catalog is fetched over HTTP (here from 127.0.0.1), browsed, and a file chosen. */
@RunWith(RobolectricTestRunner.class)
public class MapCatalogTest {

    /**
     * One sub-directory, europe, holding one file: the root list therefore shows one row, and the
     * sub-directory shows two once the up row is counted.
     */
    static final String CATALOG = "{\"directory\":\"maps\",\"subDirs\":[{\"directory\":\"europe\",\"files\":["
            + "{\"name\":\"alps.map\",\"size\":2048000,\"timestamp\":1600000000000,"
            + "\"boundingBox\":[46,6,48,11],\"url\":\"http://127.0.0.1/maps/europe/alps.map\"}]}]}";

    @Test
    public void browsesCatalogAndOpensDownloadOptions() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the catalog
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps.json", exchange -> {
            byte[] body = CATALOG.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Giving the length announces the body size before it is written, and close ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The catalog address is stored before the download screen is built, using the port
            // the server actually got.
            MyWorkoutsApp.instance.getAppPreferences().edit().putString("mapsCatalogUrl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/maps.json").commit();
            MapsFileDownloadActivity activity =
                    Robolectric.buildActivity(MapsFileDownloadActivity.class).setup().get();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
            ListView list = fragment.requireView().findViewById(android.R.id.list);
            // The catalog is fetched in the background, so the test polls until the root list has
            // its one row.
            TestWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

            list.performItemClick(null, 0, 0);                  // into "europe"
            MapFileAdapter adapter = (MapFileAdapter) list.getAdapter();
            assertEquals(2, adapter.getCount());                // up row and the file
            assertEquals("alps.map", adapter.getEntry(1).info.name);
            // Clicking row 1, the file, starts the options screen; the test then builds that
            // screen itself from the captured intent.
            list.performItemClick(null, 1, 1);

            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MapsFileDownloadOptionsActivity.class.getName(), started.getComponent().getClassName());
            MapsFileDownloadOptionsActivity options =
                    Robolectric.buildActivity(MapsFileDownloadOptionsActivity.class, started).setup().get();
            Preference about = options.fragment.findPreference("mapsforgeAbout");
            assertTrue(about.getSummary().toString().startsWith("Download alps.map"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means open
            // exchanges get no grace period.
            server.stop(0);
        }
    }
}
