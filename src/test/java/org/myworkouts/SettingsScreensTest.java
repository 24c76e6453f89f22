/*
 * Robolectric tests for the settings screens. Each page is hosted by show in a themed activity.
 * The test then clicks preferences, list rows and dialog buttons, and checks the stored
 * preferences, the sensor profile store, started intents, permission requests or sync requests.
 * After any action that posts work, the main looper is idled so dialogs and listeners have
 * finished before the asserts. Two tests check state across components. A second app object reads
 * the profiles the first one saved. The GPS test starts the tracking service to see which interval
 * it requests.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import app.data.SensorProfile;
import app.data.SensorProfiles;
import app.settings.BioSettingsFragment;
import app.settings.GeoSettingsFragment;
import app.settings.GeoTachoSettingsFragment;
import app.settings.SensorProfileListFragment;
import app.settings.SettingsListFragment;
import app.settings.SyncSettingsFragment;
import app.settings.UnitSettingsFragment;
import app.settings.sar.SarSettingsFragment;
import app.setup.SetupMeasureFragment;
import app.workout.support.UnitsFormatter;

import com.goebl.droidlib.activities.DiagnosisActivity;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.preferences.GeoTachometerSettingsActivity;
import com.goebl.myworkouts.service.GpsTrackingService;
import com.goebl.myworkouts.tacho.TachoItemSorterActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The settings screens: menu, map values, sensor profiles, units, emergency SMS and sync. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** A settings page in a themed host activity, its posted work done. */
    static <F extends Fragment> F show(F fragment) {
        // commitNow adds the fragment to the content root at once, so its view exists when this
        // returns.
        AppCompatActivity host = RecordingJobsTest.themedActivity();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs work the fragment posted while being created, such as filling its list.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /**
     * Walks the dialog's view tree breadth first and returns the first EditText. It idles first so
     * the dialog content is laid out. It throws AssertionError when no field exists, which fails
     * the test.
     */
    private static EditText editTextOf(AlertDialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof EditText) return (EditText) v;
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no text field");
    }

    @Test
    public void settingsMenuLeavesOutHiddenEntries() {
        SettingsListFragment menu = show(new SettingsListFragment());
        // A one-element array lets the lambda record the index it receives.
        int[] chosen = {-1};
        menu.listener = (which, byUser) -> chosen[0] = which;
        ListView list = menu.getListView();
        // Eleven rows are shown.
        assertEquals(11, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Body data", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The listener receives the entry's index in the full list, 4, not the row position 2.
        menu.onListItemClick(list, row, 2, 2);
        assertEquals(4, chosen[0]);                         // audio and voice feedback are hidden
    }

    @Test
    public void mapValuesAreSortedAndKept() {
        SharedPreferences prefs = MyWorkoutsApp.instance.getAppPreferences();
        // Three map items are stored before the screen opens, so the summary is built from them.
        prefs.edit().putString("geoTachoItems", "hrm,speed,distance").commit();
        GeoTachometerSettingsActivity settings = Robolectric.buildActivity(GeoTachometerSettingsActivity.class).setup().get();
        GeoTachoSettingsFragment fragment = (GeoTachoSettingsFragment)
                settings.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        Preference items = fragment.findPreference("geoTachoItems");
        // Item ids become labels in stored order, joined with ", ".
        assertEquals("Heart rate, Speed, Distance", items.getSummary().toString());
        items.performClick();
        // The click starts the sorter activity with the current list as an extra.
        Intent sort = shadowOf(settings).getNextStartedActivity();
        assertEquals("hrm,speed,distance", sort.getStringExtra("geoTachoItems"));

        ActivityController<TachoItemSorterActivity> sorter =
                Robolectric.buildActivity(TachoItemSorterActivity.class, sort).setup();
        RecyclerView list = sorter.get().findViewById(R.id.recyclerView);
        list.measure(0, 0);
        // A RecyclerView creates no view holders until it is measured and laid out with a size.
        // Without this, findViewHolderForAdapterPosition would return null.
        list.layout(0, 0, 720, 1000);
        // Deletes the first item, hrm.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        // The insert menu item opens a chooser dialog of items.
        sorter.get().fgmt.onOptionsItemSelected(new RoboMenuItem(R.id.insert_item));
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        choose.getListView().performItemClick(choose.getListView().getChildAt(0), 0, 0); // first not shown yet
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the sorter returns the new list in its result intent.
        sorter.get().onBackPressed();
        Intent result = shadowOf(sorter.get()).getResultIntent();
        String sorted = result.getStringExtra("geoTachoItems");        // hrm removed, one added
        // The remaining two items keep their order, and the added one is third. Which item was
        // added is not checked.
        assertTrue(sorted, sorted.startsWith("speed,distance,") && sorted.split(",").length == 3);

        // The result comes back under request code 704, and the fragment stores it in preferences.
        fragment.onActivityResult(704, Activity.RESULT_OK, result);
        assertEquals(sorted, prefs.getString("geoTachoItems", null));
    }

    @Test
    public void sensorProfilesAreCopiedRenamedAndDeleted() {
        SensorProfileListFragment fragment = show(new SensorProfileListFragment());
        SensorProfiles store = MyWorkoutsApp.instance.getSensorProfiles();
        ListView list = fragment.getListView();
        fragment.onListItemClick(list, list, 0, 1);                 // the default profile: copy only
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only one action is offered.
        assertEquals(1, actions.getListView().getAdapter().getCount());
        // Choosing copy asks for a name.
        actions.getListView().performItemClick(null, 0, 0);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        editTextOf(name).setText("Bike");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The copy gets id 2 and the typed name.
        assertEquals("Bike", store.findProfile(2).name);
        assertTrue(store.nameExists("Bike"));

        fragment.showEditDialog(2);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        editTextOf(rename).setText("Standard");   // taken by profile 1
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rename is refused, so profile 2 keeps its name.
        assertEquals("Bike", store.findProfile(2).name);

        fragment.showDeleteDialog(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the delete only the default profile remains.
        assertEquals(1, store.getProfiles().size());
    }

    @Test
    public void savedSensorProfilesComeBackOnTheNextStart() throws Exception {
        MyWorkoutsApp app = MyWorkoutsApp.instance;
        // A copy of profile 1 gets id 2, its own name and an HRM device address, and joins the
        // store before saving.
        SensorProfile bike = app.getSensorProfiles().findProfile(1).copy();
        bike.setId(2);
        bike.setName("Bike");
        bike.bleHrmDevice = "AA:BB";
        app.getSensorProfiles().getProfiles().add(bike);
        app.saveSensorProfiles();
        app.executor.shutdown();                                   // the save has run
        // awaitTermination returns true only if the queued save finished within 5 seconds.
        assertTrue(app.executor.awaitTermination(5, TimeUnit.SECONDS));

        MyWorkoutsApp restarted = new MyWorkoutsApp();             // the next start, on the same files
        // The new app object gets the first one's base context, so it reads the same files.
        restarted.attachBaseContext(app.getBaseContext());
        // Runs the profile loading task directly on this thread.
        restarted.sensorProfilesTask.run();
        SensorProfile read = restarted.getSensorProfiles().findProfile(2);
        assertEquals("Bike", read.name);
        assertEquals("AA:BB", read.bleHrmDevice);
        // Two profiles: the default and the saved copy.
        assertEquals(2, restarted.getSensorProfiles().getProfiles().size());
    }

    @Test
    public void unitChoiceChangesLabels() {
        UnitSettingsFragment units = show(new UnitSettingsFragment());
        ListPreference distance = units.findPreference("unitDistance");
        // setValue stores "MILE" in preferences.
        distance.setValue("MILE");
        // A new formatter built from fresh settings sees the changed unit.
        UnitsFormatter formatter = new UnitsFormatter(MyWorkoutsApp.instance.createSettings());
        assertEquals(R.string.unit_distance_mile, formatter.getDistanceUnitResId());
    }

    @Test
    public void emergencySmsAsksForPermission() {
        SarSettingsFragment sar = show(new SarSettingsFragment());
        // SMS is switched on in preferences after the screen is shown. Idling lets any posted
        // reaction run before the last permission request is read.
        MyWorkoutsApp.instance.getAppPreferences().edit().putBoolean("sarSmsEnabled", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(sar.requireActivity()).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.SEND_SMS", asked[0]);
    }

    @Test
    public void syncScreenShowsAccountAndRequestsSync() {
        // The signed-in state and account name are stored before the screen is built, so it shows
        // the account instead of the sign-in part.
        MyWorkoutsApp.instance.getAppPreferences().edit().putString("sync.accountState", "SIGNED_IN")
                .putString("sync.accountName", "jane@example.org").commit();
        SyncSettingsFragment sync = show(new SyncSettingsFragment());
        View view = sync.requireView();
        assertEquals(View.GONE, view.findViewById(R.id.div_sign_in).getVisibility());
        assertEquals("jane@example.org", ((TextView) view.findViewById(R.id.account_name)).getText().toString());

        view.findViewById(R.id.btn_request_sync).performClick();
        // The sync request is looked up by the stored account name, account type "com.google" and
        // authority "org.myworkouts.provider".
        Account account = new Account("jane@example.org", "com.google");
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "org.myworkouts.provider");
        assertNotNull(status);
        assertTrue(status.syncRequests > 0);
        Intent diagnosis = shadowOf(sync.requireActivity()).getNextStartedActivity();
        // The same button also opens the diagnosis screen.
        assertEquals(DiagnosisActivity.class.getName(), diagnosis.getComponent().getClassName());
    }

    @Test
    public void bodyDataKeepsWeightInTheChosenUnit() {
        SharedPreferences prefs = MyWorkoutsApp.instance.getAppPreferences();
        prefs.edit().putString("bioWeight", "70").putString("unitBodyWeight", "KG").commit();
        BioSettingsFragment bio = show(new BioSettingsFragment());
        // The summary joins the stored number and the unit label.
        assertEquals("70 kg", bio.findPreference("bioWeight").getSummary().toString());

        ListPreference unit = bio.findPreference("unitBodyWeight");
        // setValue on a preference does not call its change listener, so the listener is called
        // first, as a user choice would do.
        unit.callChangeListener("POUNDS");
        unit.setValue("POUNDS");
        // Runs work delayed by up to 200 ms, such as the weight conversion.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // 70 kg at about 2.2046 lb per kg is 154.3, stored rounded as "154".
        assertEquals("154", prefs.getString("bioWeight", null));
        assertEquals("154 lb", bio.findPreference("bioWeight").getSummary().toString());

        assertFalse(bio.validateDateOfBirth("2020.01.01"));           // younger than 13
        // A date far enough back is accepted.
        assertTrue(bio.validateDateOfBirth("1980.05.17"));
    }

    @Test
    public void setupSwitchesToImperialUnits() {
        SharedPreferences prefs = MyWorkoutsApp.instance.getAppPreferences();
        prefs.edit().putString("bioWeight", "70").putString("unitBodyWeight", "KG").commit();
        SetupMeasureFragment measure = show(new SetupMeasureFragment());
        ((RadioButton) measure.requireView().findViewById(R.id.radio_imperial)).setChecked(true);
        assertEquals("MILE", prefs.getString("unitDistance", null));
        assertEquals("FEET_INCHES", prefs.getString("unitBodyHeight", null));
        assertEquals("154", prefs.getString("bioWeight", null));
    }

    @Test
    public void gpsSettingsAskForLocation() {
        // GPS is enabled before the screen is shown, so showing it leads to a location permission
        // request.
        MyWorkoutsApp.instance.getAppPreferences().edit().putBoolean("gpsEnabled", true).commit();
        GeoSettingsFragment geo = show(new GeoSettingsFragment());
        String[] asked = shadowOf(geo.requireActivity()).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains("android.permission.ACCESS_FINE_LOCATION"));
        assertNull(geo.findPreference("prefCatMaps"));                  // maps are set elsewhere
    }

    /**
     * The location manager shadow from RecordingJobsTest records the requests the service makes.
     */
    @Test
    @Config(shadows = RecordingJobsTest.TargetQLocationManager.class)
    public void gpsIntervalChosenIsTheOneRequested() {
        android.app.Application app = MyWorkoutsApp.instance;
        // Both location permissions are granted up front, so the service can request updates.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION");
        MyWorkoutsApp.instance.getAppPreferences().edit().putBoolean("gpsEnabled", true).commit();
        GeoSettingsFragment geo = show(new GeoSettingsFragment());
        ListPreference interval = geo.findPreference("gpsSampleInterval");
        // The default interval is shown as 1 second.
        assertEquals("1 second", interval.getSummary().toString());
        interval.setValue("5000");                                     // "5 seconds"

        // Starting the service makes it read the chosen interval and request GPS updates.
        Robolectric.buildService(GpsTrackingService.class).create().startCommand(0, 1);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // The first GPS request uses the chosen 5,000 ms.
        assertEquals(5000, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }
}
