/*
 * Drives the map code through Robolectric. The first tests feed fixes straight into a detached
 * MyLocationMapFragment and clamp zoom levels on a bare MapViewPosition. The rest start the
 * full-screen map, the GPX import and the download-finished service against a file that is
 * missing, a GPX with no track and a download marked as failed. Each test prepares preferences,
 * files or the download database first. It then checks what the user would see (error text, import
 * message, posted notification) and the preference and database state left behind.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.mapfiles.DownloadDatabase;
import app.mapsforge.MyLocationMapFragment;

import com.goebl.droidlib.mapsforge.MapsFileDownloadFinishedService;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.ImportGpxActivity;
import com.goebl.myworkouts.mapsforge.FullScreenMapActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths the map jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    /**
     * The running application singleton; every test here reads its directories, preferences and
     * strings through it.
     */
    private final MyWorkoutsApp app = MyWorkoutsApp.instance;

    /**
     * Builds a fix carrying only a provider, an accuracy in metres and a time in milliseconds, the
     * three inputs the replacement examples below vary.
     */
    private static Location fix(String provider, float accuracy, long time) {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void aNetworkFixReplacesTheKeptOneOnlyWhenBetterOrNewerEnough() {
        MyLocationMapFragment map = new MyLocationMapFragment();
        // The fragment is never attached, so the active-updates flag and the kept fix are set on
        // its fields directly.
        map.locationUpdatesActive = true;
        Location kept = fix(LocationManager.NETWORK_PROVIDER, 20, 100_000);
        map.lastLocation = kept;

        // 10 m worse, 10 s newer: -10 + 5 -> kept
        map.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 30, 110_000));
        assertSame(kept, map.lastLocation);
        // 8 m better, 4 s newer: 8 + 2 -> replaced
        Location better = fix(LocationManager.NETWORK_PROVIDER, 12, 104_000);
        map.onLocationChanged(better);
        assertSame(better, map.lastLocation);
        // a GPS fix always replaces, however poor
        Location gps = fix(LocationManager.GPS_PROVIDER, 500, 0);
        // Time zero and 500 m accuracy would lose any accuracy-or-age comparison, so the
        // replacement here shows that the provider alone decides it.
        map.onLocationChanged(gps);
        assertSame(gps, map.lastLocation);
    }

    @Test
    public void zoomStaysWithinEightToTwentyAndAnOutsideZoomBecomesFifteen() {
        // Starts from limits 2..22 and zoom 21. The clamp raises the minimum to 8 and lowers the
        // maximum to 20, and because 21 then lies outside, the zoom is reset to 15.
        MapViewPosition position = new MapViewPosition(new DisplayModel());
        position.setZoomLevelMin((byte) 2);
        position.setZoomLevelMax((byte) 22);
        position.setZoomLevel((byte) 21);
        new MyLocationMapFragment().clampZoomLevels(position);
        assertEquals(8, position.getZoomLevelMin());
        assertEquals(20, position.getZoomLevelMax());
        assertEquals(15, position.getZoomLevel());
    }

    @Test
    public void anUnreadableMapFileIsReportedOnTheMap() {
        // The file is never created, so the path stored under mapsforgeMapFile points at nothing
        // readable.
        File missing = new File(app.getExternalFilesDir(null), "gone.map");
        app.getAppPreferences().edit().putString("mapsforgeMapFile", missing.getAbsolutePath()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        FullScreenMapActivity activity = Robolectric.buildActivity(FullScreenMapActivity.class).setup().get();
        TextView error = activity.findViewById(R.id.errorMsg);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The expected text embeds the missing File through getString's formatting, so the check
        // pins both the wording and the path.
        assertEquals(app.getString(R.string.mapsforge_error_mapfile_not_readable, missing), error.getText().toString());
        MyLocationMapFragment map = (MyLocationMapFragment) activity.getSupportFragmentManager().findFragmentByTag("mapAdhoc");
        // No layer may render tiles from the unreadable file; layers of other kinds may remain.
        for (Layer layer : map.mapView.getLayerManager().getLayers()) {
            assertFalse(layer instanceof TileRendererLayer);
        }
    }

    @Test
    public void aGpxFileWithoutTrackIsReportedAsFailed() throws Exception {
        File gpx = new File(app.getCacheDir(), "empty.gpx");
        // A well-formed GPX document with metadata only and no track element.
        Files.write(gpx.toPath(), "<?xml version=\"1.0\"?><gpx version=\"1.1\"><metadata><name>nothing</name></metadata></gpx>"
                .getBytes(StandardCharsets.UTF_8));

        ImportGpxActivity activity = Robolectric.buildActivity(ImportGpxActivity.class,
                new Intent(app, ImportGpxActivity.class).setData(Uri.fromFile(gpx))).setup().get();
        TextView message = activity.findViewById(R.id.tvMessage);
        // The import completes asynchronously, so the check waits for the activity's
        // intentConsumed flag before reading the message.
        TestWait.until(() -> activity.intentConsumed);
        assertEquals(app.getString(R.string.message_import_gpx_failed), message.getText().toString());
        // A failed import leaves the content area without a fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_main));
    }

    @Test
    public void aFailedMapDownloadIsReportedAndKeepsItsRow() {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadowed DownloadManager only records the request; the status set below marks it as
        // failed.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1:8099/alps.map"));
        long id = downloads.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        File dest = new File(app.getFilesDir(), "alps.map");
        DownloadDatabase db = new DownloadDatabase(app).open();
        // Registers the download id with its destination so the service can look the destination
        // up when the completion arrives.
        db.insertDownload(id, dest.getAbsolutePath());

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Calls onHandleWork directly with the completion broadcast, so the work runs
        // synchronously on the test thread before the assertions.
        Robolectric.buildService(MapsFileDownloadFinishedService.class).create().get().onHandleWork(complete);

        assertFalse(dest.exists());
        // The failed download's row survives and still points to the destination, while no file
        // was written and no map was chosen.
        assertEquals(dest.getAbsolutePath(), db.getDestFile(id));
        // Closed only after the lookup above, which reads through this open database.
        db.database.close();
        assertNull(app.getAppPreferences().getString("mapsforgeMapFile", null));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is the failure report; its text is a fixed prefix followed
        // by a detail the test does not pin.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("IMPORTANT", notification.getChannelId());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith("The map download failed: "));
    }
}
