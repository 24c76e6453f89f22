/*
 * Exercises the map features on top of a small mapsforge fixture file. The features are the
 * offline map screen, the map page reached from the navigation drawer, the live map during a GPS
 * recording, a saved workout's track with its elevation slider, GPX import, and the handling of a
 * finished map download. chooseMapFile writes the fixture and makes it the chosen map. recordFixes
 * starts a recording and feeds the tracking service evenly spaced fixes. Both run before the
 * screen under test is built, because the screens read the chosen file and the recorder's session
 * as they start.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.Workout;
import app.data.WorkoutRecorder;
import app.export.TrackData;
import app.mapfiles.DownloadDatabase;
import app.mapsforge.ElevationChartFragment;
import app.mapsforge.MapsforgeNumbersFragment;
import app.mapsforge.MyLocationMapFragment;
import app.mapsforge.WorkoutSaveMapFragment;
import app.provider.WorkoutDao;

import com.goebl.droidlib.mapsforge.MapsFileChooserActivity;
import com.goebl.droidlib.mapsforge.MapsFileDownloadFinishedService;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.ImportGpxActivity;
import com.goebl.myworkouts.activities.MainActivity;
import com.goebl.myworkouts.mapsforge.FullScreenMapActivity;
import com.goebl.myworkouts.mapsforge.FullScreenTrackActivity;
import com.goebl.myworkouts.service.GpsTrackingService;
import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The map jobs: the offline map screen, "where am I", a workout's track, GPX import, a finished map download. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * The running application instance, used by every test and helper here for preferences,
     * folders and system services.
     */
    private final MyWorkoutsApp app = MyWorkoutsApp.instance;

    @Before
    public void setUp() {
        LauncherSteps.newProcess();                                  // no recording left running
    }

    private void chooseMapFile() throws Exception {
        // The fixture's box spans 46–49° north and 6–12° east; its middle, (46+49)/2 = 47.5 and
        // (6+12)/2 = 9.0, is the start centre the offline map test expects.
        File map = MapFileFixture.write(new File(app.getExternalFilesDir(null), "alps.map"), 46.0, 6.0, 49.0, 12.0, 1600000000000L);
        app.getAppPreferences().edit().putString("mapsforgeMapFile", map.getAbsolutePath()).commit();
        // Fine location is granted here, before any map screen is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void offlineMapScreenShowsMapAndMenus() throws Exception {
        chooseMapFile();
        FullScreenMapActivity activity = Robolectric.buildActivity(FullScreenMapActivity.class).setup().get();

        // no recording: the ad-hoc map, the chosen file rendered at its start position
        MyLocationMapFragment fragment = (MyLocationMapFragment) activity.getSupportFragmentManager().findFragmentByTag("mapAdhoc");
        Layers layers = fragment.mapView.getLayerManager().getLayers();
        // The tile renderer for the chosen file must be the bottom layer, with the location layer
        // somewhere above it.
        assertTrue(layers.get(0) instanceof TileRendererLayer);
        assertTrue(layers.contains(fragment.myLocationLayer));
        assertEquals(new LatLong(47.5, 9.0), fragment.mapView.getModel().mapViewPosition.getCenter());
        assertEquals(13, fragment.mapView.getModel().mapViewPosition.getZoomLevel());

        // the menu: choose another map file, repaint
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.mapsforge_repaint_map));
        // clickMenuItem returns true when the item was handled; the chooser intent it started is
        // then taken from the shadow.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.mapsforge_choose_map));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsFileChooserActivity.class.getName(), chooser.getComponent().getClassName());
    }

    @Test
    public void whereAmIFollowsLocation() throws Exception {
        chooseMapFile();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the screens start, so the simulated fix below reaches
        // the listener.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = LauncherSteps.userAtHome().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_map, 0);
        // Idling runs the fragment change that the drawer entry triggered, so the map fragment can
        // be looked up next.
        shadowOf(Looper.getMainLooper()).idle();
        MyLocationMapFragment fragment = (MyLocationMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 47.25, 9.5 lies inside the fixture's box.
        here.setLatitude(47.25);
        here.setLongitude(9.5);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();

        // the fix puts the marker there and centres the map on it
        assertEquals(new LatLong(47.25, 9.5), fragment.myLocationLayer.marker.getLatLong());
        // After a fresh fix, the marker uses goodBitmap.
        assertEquals(fragment.myLocationLayer.goodBitmap, fragment.myLocationLayer.marker.getBitmap());
        assertEquals(new LatLong(47.25, 9.5), fragment.mapView.getModel().mapViewPosition.getCenter());
    }

    /** A GPS recording as the start screen leaves it, each fed fix 111 m north of the last and 12 m higher. */
    private void recordFixes(int count) {
        // Background location and gpsEnabled are set before the recording starts, as the start
        // screen would leave them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.getAppPreferences().edit().putBoolean("gpsEnabled", true).commit();
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RecordingJobsTest.startRecording(prefs -> { });
        // Starts the tracking service by hand, with flags 0 and startId 1, before any fix is fed.
        Robolectric.buildService(GpsTrackingService.class).create().startCommand(0, 1);
        for (int i = 0; i < count; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Step i is 0.001° further north (about 111 m) and 12 m higher: i = 2 gives 47.002 at
            // 424 m.
            fix.setLatitude(47.0 + i * 0.001);
            fix.setLongitude(9.0);
            fix.setAltitude(400 + i * 12);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            // idleFor runs the queued main-thread work and moves the looper clock ten seconds on
            // before the next fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
    }

    @Test
    @Config(shadows = RecordingJobsTest.TargetQLocationManager.class)
    public void liveMapDrawsTrackRouteAndPosition() throws Exception {
        chooseMapFile();
        recordFixes(3);
        // The active samples of StorageJobsTest's recorded workout are set as the session's route;
        // the live map draws them as the dark green line.
        TrackData route = StorageJobsTest.recordedWorkout().data.getActiveSamples();
        WorkoutRecorder.instance.session.route = route;              // "Set as route"

        FullScreenMapActivity activity = Robolectric.buildActivity(FullScreenMapActivity.class).setup().get();
        MapsforgeNumbersFragment map = (MapsforgeNumbersFragment) activity.getSupportFragmentManager().findFragmentByTag("mapLive");
        // The recorded track is drawn as the purple line, and the test waits until all three fixes
        // are on it; the third, 47.002, 9.0, is also where the marker and the map centre end up.
        TestWait.until(() -> map.purpleLine.getLatLongs().size() == 3);
        LatLong last = new LatLong(47.002, 9.0);
        assertEquals(last, map.purpleLine.getLatLongs().get(2));
        assertEquals(route.getAllPoints().size(), map.darkGreenLine.getLatLongs().size());
        assertEquals(last, map.locationOverlay.marker.getLatLong());
        assertEquals(last, map.getCurrentCenter());
    }

    @Test
    @Config(shadows = RecordingJobsTest.TargetQLocationManager.class)
    public void liveMapShowsTheChosenNumbers() throws Exception {
        chooseMapFile();
        // NL2_2 with three items gives two rows of two cells, the second row holding only the
        // heart-rate cell; hence the wait for two children below.
        app.getAppPreferences().edit().putString("geoTachoLayout", "NL2_2")
                .putString("geoTachoItems", "gps_height,slope,hrm").commit();
        // Two fixes, at 400 m and 412 m and 0.001° apart: the altitude shown is the last one, 412
        // m, and the slope is 12 m over about 111 m, or 10.8 %; no heart rate is fed, so that cell
        // shows dashes.
        recordFixes(2);
        ActivityController<FullScreenMapActivity> screen = Robolectric.buildActivity(FullScreenMapActivity.class).setup();
        MapsforgeNumbersFragment map = (MapsforgeNumbersFragment) screen.get().getSupportFragmentManager().findFragmentByTag("mapLive");
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.mapsforge_toggle_tacho));   // "Show numbers"
        // The numbers are laid out after the toggle, so the test polls until the layout exists
        // with both rows.
        TestWait.until(() -> map.numbersFragment.numbersLayout != null && map.numbersFragment.numbersLayout.getChildCount() == 2);

        ViewGroup rows = map.numbersFragment.numbersLayout;
        assertEquals(View.VISIBLE, rows.getVisibility());
        String[][] shown = {{"GPS altitude", "412 m"}, {"Slope", "10.8 %"}, {"Heart rate", "-- bpm"}};
        for (int i = 0; i < shown.length; i++) {
            // Cell i sits in row i / 2, column i % 2; for example i = 2, the heart rate, is the
            // first cell of the second row.
            View cell = ((ViewGroup) rows.getChildAt(i / 2)).getChildAt(i % 2);
            assertEquals(shown[i][0], ((TextView) cell.findViewById(R.id.number_label)).getText().toString());
            assertEquals(shown[i][1], ((TextView) cell.findViewById(R.id.number_value)).getText().toString());
        }
        // No assertion follows: this lifecycle round trip passes as long as none of its steps
        // throws while the numbers are shown.
        screen.pause().stop().restart().start().resume();               // leave the app and come back
    }

    @Test
    public void workoutTrackOnMap() throws Exception {
        chooseMapFile();
        Workout recorded = StorageJobsTest.recordedWorkout();
        i.v.v.deriveFilteredTrack(recorded, true);
        // The track screen loads the workout from the store by the id passed as PARAM_WORKOUT_ID,
        // so the workout is inserted before the screen is built.
        new WorkoutDao(app.getContentResolver()).insert(recorded);

        Intent open = new Intent(app, FullScreenTrackActivity.class).putExtra("PARAM_WORKOUT_ID", recorded.id);
        FullScreenTrackActivity activity = Robolectric.buildActivity(FullScreenTrackActivity.class, open).setup().get();
        ElevationChartFragment fragment = (ElevationChartFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
        int points = recorded.data.getActiveSamples().getAllPoints().size();
        // One map point for each active sample point.
        assertEquals(points, fragment.trackLine.getLatLongs().size());
        // the chart is the slider: it starts at the first point, the facts row shows its values
        assertEquals(0, fragment.selectedIndex);
        // While point 0 is selected, the highlight starts at 48.0, 11.0 and the time cell reads
        // 0:00.
        assertEquals(new LatLong(48.0, 11.0), fragment.highlightLine.getLatLongs().get(0));
        TextView time = fragment.factsTable.findViewById(R.id.tvValue0);
        assertEquals("0:00", time.getText().toString());

        // moving the slider to the end of the chart moves the highlight and the facts to its last point
        fragment.elevationChart.highlightValue(fragment.distances[points - 1], 0, true);
        // The chart may settle on a point near the end instead of the last one, so any of the last
        // three points is accepted.
        int selected = fragment.selectedIndex;
        assertTrue(selected >= points - 3);
        assertTrue(fragment.highlightLine.getLatLongs().contains(fragment.trackLine.getLatLongs().get(selected)));
        // The time cell shows the seconds from the first point to the selected one; the 0:%02d
        // form of the expected text assumes less than a minute.
        long seconds = (fragment.trackPoints.get(selected).timestamp - fragment.trackPoints.get(0).timestamp) / 1000;
        assertEquals(String.format("0:%02d", seconds), time.getText().toString());
        // The speed column is found by its label's string id, not by a fixed position.
        int speedColumn = java.util.stream.IntStream.range(0, fragment.columnLabels.length)
                .filter(i -> fragment.columnLabels[i] == R.string.label_speed).findFirst().getAsInt();
        assertTrue(fragment.factsTable.valueViews[speedColumn].getText().toString().endsWith(" km/h"));
    }

    /** A GPX track of 20 points, 19 minutes long. */
    private static byte[] lakeRideGpx() {
        // The metadata time equals the first point's time, minute 10; point i lies 0.001° further
        // north, i m higher and i minutes later, so point 19 at minute 29 ends 19 minutes after
        // the start.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><metadata><time>2024-05-01T07:10:00Z</time></metadata><trk><name>Lake ride</name><trkseg>");
        for (int i = 0; i < 20; i++) {
            xml.append("<trkpt lat=\"").append(47.0 + i * 0.001).append("\" lon=\"8.0\"><ele>").append(400 + i)
                    .append("</ele><time>2024-05-01T07:").append(10 + i).append(":00Z</time></trkpt>");
        }
        return xml.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void importGpxTrack() throws Exception {
        // A real file under the cache folder, passed to the screen through a file URI.
        File gpx = new File(app.getCacheDir(), "ride.gpx");
        Files.write(gpx.toPath(), lakeRideGpx());

        Intent open = new Intent(app, ImportGpxActivity.class).setData(Uri.fromFile(gpx));
        ImportGpxActivity activity = Robolectric.buildActivity(ImportGpxActivity.class, open).setup().get();
        // The preview fragment is added only after the import has run, so the test polls for it.
        TestWait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_main) != null);
        WorkoutSaveMapFragment preview = (WorkoutSaveMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertEquals(20, preview.trackLine.getLatLongs().size());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.mapsforge_save_workout));
        // The test polls workoutSaved before it checks the toast and the stored row.
        TestWait.until(() -> preview.workoutSaved);
        assertEquals(app.getString(R.string.toast_gpx_file_saved_as_workout), ShadowToast.getTextOfLatestToast());
        Workout saved = new WorkoutDao(app.getContentResolver()).findById(preview.workoutData.id, true);
        assertEquals("GPX", saved.type);
        assertEquals("Lake ride", saved.note);
        // The GPX start time, minute 10, in epoch milliseconds.
        assertEquals(1714547400000L, saved.execDate);
        assertEquals(19 * 60_000, saved.duration);   // to the last point's time
        // All 20 points are kept as raw samples.
        assertEquals(20, saved.data.rawSamples.getAllPoints().size());
    }

    @Test
    public void gpxImportLeftMidwayRunsAgainOnReturn() throws Exception {
        Uri uri = Uri.parse("content://org.example.files/ride.gpx");
        CountDownLatch opened = new CountDownLatch(1);
        // Its read blocks for a minute and turns an interrupt into InterruptedIOException, so the
        // first import stalls until it is cancelled.
        InputStream stalled = new InputStream() {                    // a slow file, until the import is cancelled
            @Override
            public int read() throws IOException {
                // Counting down first tells the test that the import has started reading.
                opened.countDown();
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                return -1;
            }
        };
        AtomicInteger opens = new AtomicInteger();
        // opens counts the opens, so only the first one gets the stalled stream and every later
        // one gets the full GPX.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> opens.getAndIncrement() == 0 ? stalled : new ByteArrayInputStream(lakeRideGpx()));

        ActivityController<ImportGpxActivity> screen =
                Robolectric.buildActivity(ImportGpxActivity.class, new Intent(app, ImportGpxActivity.class).setData(uri)).setup();
        // Waits up to five seconds for the import to reach the stalled read, so the user leaves
        // mid-import.
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        screen.pause().stop();                                        // the user switches away
        screen.restart().resume();                                    // and comes back
        // After the return, a preview with all 20 points shows the import ran again and read the
        // second, complete stream.
        TestWait.until(() -> screen.get().getSupportFragmentManager().findFragmentById(R.id.content_main) != null);
        WorkoutSaveMapFragment preview = (WorkoutSaveMapFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertEquals(20, preview.trackLine.getLatLongs().size());
    }

    @Test
    public void finishMapDownload() throws Exception {
        // a download as the map download screen enqueues it: DownloadManager plus a row naming the file
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager keeps the request and returns its id; the status is then set
        // to successful on the request's shadow.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1:8099/alps.map"));
        long id = downloads.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File dest = new File(app.getFilesDir(), "OfflineMaps/alps.map");
        dest.getParentFile().mkdirs();
        DownloadDatabase db = new DownloadDatabase(app).open();
        // The row links the download id to the destination path that the finishing code reads
        // back.
        db.insertDownload(id, dest.getAbsolutePath());
        db.database.close();
        byte[] mapBytes = "map bytes".getBytes(StandardCharsets.UTF_8);
        Uri downloaded = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id);
        // The bytes are registered under the download's content URI, all_downloads plus the id.
        shadowOf(app.getContentResolver()).registerInputStream(downloaded, new ByteArrayInputStream(mapBytes));

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        app.sendBroadcast(complete);                                  // DownloadManager's broadcast
        // Idling lets the broadcast's receiver run; it schedules a job, which is checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MapsFileDownloadFinishedService.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(21048).getService().getClassName());
        // The job is not run by the scheduler here, so the service's onHandleWork is called
        // directly with the same intent.
        Robolectric.buildService(MapsFileDownloadFinishedService.class).create().get().onHandleWork(complete);

        // copied from DownloadManager's folder to the app's map folder, the download forgotten
        assertEquals("map bytes", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
        db = new DownloadDatabase(app).open();
        // No destination is left for the id, because the row was removed.
        assertEquals(null, db.getDestFile(id));
        db.database.close();
        // the RouteRecord made the new file the chosen map, the notification says it is ready
        assertEquals(dest.getAbsolutePath(), app.getAppPreferences().getString("mapsforgeMapFile", null));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification carries the finished-download text with the file name.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_finished_download_msg, "alps.map"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
