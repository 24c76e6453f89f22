/*
 * Drives the type, level, about, setup and map-chooser screens under Robolectric and checks what
 * each returns or stores. Screens are built with Robolectric.buildActivity and tapped through
 * their views. Results are read from shadows: result intents, started intents and the latest
 * dialog. Lists filled by background loads are awaited with TestWait.until. The setup pages are
 * shown one after another in a plain FragmentActivity through show, and content and text read each
 * page's inner fragment or its title view.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.data.ColorPreset;
import app.data.HrZone;
import app.data.WorkoutLevels;
import app.provider.WorkoutTypeDao;
import app.quasalix.QuasaLixFragment;
import app.setup.SetupActivitiesFragment;
import app.setup.SetupFinishedFragment;
import app.setup.SetupHeartRateFragment;
import app.setup.SetupHintsIntroFragment;
import app.setup.SetupMapsFragment;
import app.setup.SetupStartFragment;
import app.zones.WorkoutLevelsFragment;

import com.garmin.fit.Sport;
import com.goebl.droidlib.mapsforge.MapsFileChooserActivity;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.AboutActivity;
import com.goebl.myworkouts.about.ImportantHintsActivity;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.levels.WorkoutLevelChooserActivity;
import com.goebl.myworkouts.levels.WorkoutLevelEditActivity;
import com.goebl.myworkouts.types.ChooseColorActivity;
import com.goebl.myworkouts.types.QuasaLixListDialog;
import com.goebl.myworkouts.types.WorkoutTypeEditActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Workout types, heart-rate levels, the about screen, the setup pages and the map file chooser. */
@RunWith(RobolectricTestRunner.class)
public class TypesLevelsJobsTest {

    /**
     * The extra key under which the type chooser returns a type's URI and the editor receives one.
     */
    private static final String TYPE_URI_KEY = "vnd.android.cursor.item/vnd.org.myworkouts.provider.wo_type";

    @Test
    public void workoutTypes() throws Exception {
        // the chooser lists the stored types (favourites first, then by name); a tap returns the uri
        QuasaLixListDialog list = Robolectric.buildActivity(QuasaLixListDialog.class).setup().get();
        // The cursor loads in the background, so the test waits until all 12 stored types are
        // counted.
        TestWait.until(() -> list.cursorAdapter.getCount() == 12);
        // getView builds the row without showing it, so its text views can be read and the same
        // view passed to the click.
        View row = list.cursorAdapter.getView(7, null, list.listView);
        assertEquals("RUN", ((TextView) row.findViewById(R.id.wo_type_abbr)).getText().toString());
        assertEquals("Running", ((TextView) row.findViewById(R.id.wo_type_name)).getText().toString());
        list.listView.performItemClick(row, 7, list.cursorAdapter.getItemId(7));
        // The tap finishes the chooser with the chosen type's URI under TYPE_URI_KEY.
        Uri running = shadowOf(list).getResultIntent().getParcelableExtra(TYPE_URI_KEY);

        // edit it: name, colour from the colour chooser, FIT sport; a changed abbreviation asks first
        Intent edit = new Intent().setAction("edit").putExtra(TYPE_URI_KEY, running);
        WorkoutTypeEditActivity editor = Robolectric.buildActivity(WorkoutTypeEditActivity.class, edit).setup().get();
        EditText abbr = editor.findViewById(R.id.edit_wo_type_abbr);
        assertEquals("RUN", abbr.getText().toString());
        abbr.setText("JOG");
        ((EditText) editor.findViewById(R.id.edit_wo_type_name)).setText("Jogging");
        editor.findViewById(R.id.edit_wo_type_color).performClick();
        // The colour chooser is started for a result. Robolectric does not run started activities,
        // so its intent is taken and the activity is built here.
        Intent chooseColor = shadowOf(editor).getNextStartedActivityForResult().intent;
        ChooseColorActivity colors = Robolectric.buildActivity(ChooseColorActivity.class, chooseColor).setup().get();
        GridView grid = colors.findViewById(R.id.color_grid);
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        // receiveResult hands the colour chooser's result back to the editor as if the started
        // activity had returned RESULT_OK.
        shadowOf(editor).receiveResult(chooseColor, Activity.RESULT_OK, shadowOf(colors).getResultIntent());
        Spinner sport = editor.findViewById(R.id.edit_wo_type_fit_sport);
        // The sport is selected by WALKING's position in the editor's sportAdapter.
        sport.setSelection(editor.sportAdapter.getPosition(Sport.WALKING));
        editor.findViewById(R.id.btnOK).performClick();
        // Because the abbreviation changed, OK opens a question instead of saving at once. The
        // save happens only after a button is chosen and the looper is idled.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // keep the workouts' abbreviation
        shadowOf(Looper.getMainLooper()).idle();

        WorkoutTypeDao dao = new WorkoutTypeDao(editor.getContentResolver());
        ColorPreset saved = dao.findByUri(running);
        assertEquals("JOG", saved.abbr);
        assertEquals("Jogging", saved.name);
        // Grid position 3 is stored as the key "idx:3".
        assertEquals("idx:3", saved.key);
        assertEquals(Sport.WALKING.getValue(), saved.sport);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // a new type is inserted
        WorkoutTypeEditActivity creator = Robolectric.buildActivity(WorkoutTypeEditActivity.class,
                new Intent().setAction("create")).setup().get();
        ((EditText) creator.findViewById(R.id.edit_wo_type_abbr)).setText(" SUP ");
        ((EditText) creator.findViewById(R.id.edit_wo_type_name)).setText("Stand-up paddling");
        creator.findViewById(R.id.btnOK).performClick();
        // The abbreviation was entered with spaces around it and is found as "SUP", so the editor
        // trims it.
        ColorPreset inserted = dao.findByAbbr("SUP");
        assertEquals("Stand-up paddling", inserted.name);
        // A newly created type is stored as a favourite.
        assertTrue(inserted.favorite);
        // creator.workoutUri holds the new row's URI: the WoTypes URI with the new sequence
        // appended.
        assertEquals(creator.workoutUri, Uri.withAppendedPath(app.provider.WorkoutProvider.WoTypes.contentUri,
                String.valueOf(inserted.sequence)));
    }

    @Test
    public void workoutLevels() throws Exception {
        // The app's WorkoutLevels object, read before editing. Its levels array shows the edit
        // below without being reloaded.
        WorkoutLevels levels = MyWorkoutsApp.instance.getWorkoutLevels();

        // the chooser lists the six levels; a tap returns the level's position
        WorkoutLevelChooserActivity chooser = Robolectric.buildActivity(WorkoutLevelChooserActivity.class).setup().get();
        ListView list = chooser.findViewById(android.R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(levels.levels[2].abbr, ((TextView) row.findViewById(R.id.wo_level)).getText().toString());
        list.performItemClick(row, 2, list.getAdapter().getItemId(2));
        // The result carries the tapped position under "id".
        assertEquals(2, shadowOf(chooser).getResultIntent().getIntExtra("id", -1));

        // edit level 2 in beats per minute and save it to files/levels.json.gz; its lower bound
        // stays right after level 1's upper one
        WorkoutLevelEditActivity editor = Robolectric.buildActivity(WorkoutLevelEditActivity.class,
                new Intent().putExtra("id", 2)).setup().get();
        ((android.widget.RadioButton) editor.findViewById(R.id.workoutLevelBasis_absolute)).setChecked(true);
        ((EditText) editor.findViewById(R.id.edit_hr_min)).setText(String.valueOf(levels.levels[1].hrTil + 1));
        ((EditText) editor.findViewById(R.id.edit_hr_max)).setText("149");
        // The absolute basis is checked first, so the two inputs are taken as beats per minute.
        editor.findViewById(R.id.btnOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        HrZone level = levels.levels[2];
        assertTrue(level.absolute);
        assertEquals(149, level.hrTil);
        assertEquals(150, levels.levels[3].hrFrom);   // the next level starts right after
        File file = new File(MyWorkoutsApp.instance.getFilesDir(), "levels.json.gz");
        // The file is written in the background, so the test polls it. savedLevels yields a
        // WorkoutLevels whose levels is null while the file cannot be read.
        TestWait.until(() -> { WorkoutLevels saved = savedLevels(file); return saved.levels != null && saved.levels[2].hrTil == 149; });
    }

    @Test
    public void aboutScreenAndImportantHints() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString();
        // The version text has the version and variant, then the package name, then a build line
        // whose rest is not checked.
        assertTrue(version, version.startsWith("2.4.45 (min21Vanilla-release)\norg.myworkouts\nBuild: "));
        assertEquals("My Workouts", ((TextView) about.findViewById(R.id.tvAppName)).getText().toString());

        about.findViewById(R.id.tvFaq).performClick();
        Intent faq = shadowOf(about).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), faq.getComponent().getClassName());
        // The FAQ opens InfoActivity with the HTML resource path "help/faq".
        assertEquals("help/faq", faq.getStringExtra("htmlResource"));
        about.findViewById(R.id.tvImportantHints).performClick();
        Intent hints = shadowOf(about).getNextStartedActivity();
        assertEquals(ImportantHintsActivity.class.getName(), hints.getComponent().getClassName());

        ImportantHintsActivity hintsScreen = Robolectric.buildActivity(ImportantHintsActivity.class, hints).setup().get();
        hintsScreen.findViewById(R.id.open_doki).performClick();
        // The button starts a chooser, and the page intent is nested in its EXTRA_INTENT.
        Intent chooser = shadowOf(hintsScreen).getNextStartedActivity();
        Intent page = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://dontkillmyapp.com/"), page.getData());
    }

    @Test
    public void setupWizardPages() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        show(host, new SetupStartFragment());
        // text reads the view with the given id, or its first child when that view is a container.
        // This is how the start page's text is found under android.R.id.content.
        assertEquals(host.getString(R.string.setup_start_text), text(host, android.R.id.content));

        // workout types in setup mode: sorted by name only, favourites not first
        WorkoutTypeDao dao = new WorkoutTypeDao(host.getContentResolver());
        ColorPreset running = dao.findByAbbr("RUN");
        // RUN is made a favourite to show that setup mode orders by name only: the first row is
        // "Cross-country skiing".
        running.favorite = true;
        dao.update(running);
        show(host, new SetupActivitiesFragment());
        assertEquals(host.getString(R.string.setup_activities_title), text(host, R.id.title));
        // content returns the fragment the page hosts under R.id.fragment_host, not the page
        // itself.
        QuasaLixFragment types = (QuasaLixFragment) content(host);
        assertTrue(types.setupMode);
        // getCursor stays null until the background load has delivered.
        TestWait.until(() -> types.adapter.getCursor() != null && types.adapter.getCount() == 12);
        View first = types.adapter.getView(0, null, types.getListView());
        assertEquals("Cross-country skiing", ((TextView) first.findViewById(R.id.wo_type_name)).getText().toString());

        // heart-rate levels in setup mode: the inputs and the estimate button show
        show(host, new SetupHeartRateFragment());
        WorkoutLevelsFragment levels = (WorkoutLevelsFragment) content(host);
        assertTrue(levels.setupMode);
        assertEquals(View.VISIBLE, levels.getView().findViewById(R.id.btn_estimate_hr_max).getVisibility());
        // The hrMax input starts at the app's current hrMax.
        assertEquals(String.valueOf(MyWorkoutsApp.instance.getWorkoutLevels().hrMax),
                levels.hrMaxInput.getText().toString());

        show(host, new SetupMapsFragment());
        assertEquals(host.getString(R.string.setup_maps_title), text(host, R.id.title));
        assertNotNull(content(host));
        show(host, new SetupHintsIntroFragment());
        assertNotNull(content(host).getView().findViewById(R.id.open_search));
        show(host, new SetupFinishedFragment());
        assertEquals(host.getString(R.string.setup_finished_text), text(host, android.R.id.content));
    }

    @Test
    public void mapFileChooserReturnsChosenFile() throws Exception {
        File dir = new File(MyWorkoutsApp.instance.getFilesDir(), "OfflineMaps");
        dir.mkdirs();
        // The map file is written into files/OfflineMaps, and its absolute path is what the
        // chooser is expected to return.
        File map = MapFileFixture.write(new File(dir, "alps.map"), 46.0, 6.0, 48.0, 11.0, 1600000000000L);

        MapsFileChooserActivity chooser = Robolectric.buildActivity(MapsFileChooserActivity.class).setup().get();
        assertEquals(chooser.getString(R.string.mapsforge_choose_map), ((TextView) chooser.findViewById(R.id.title)).getText());
        ListView list = chooser.findViewById(android.R.id.list);
        // The file list is filled in the background, so the wait ends once one entry is shown.
        TestWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(map.getAbsolutePath(), result.getStringExtra("selectedMapPath"));
        assertEquals(2, result.getIntExtra("selectedDirType", -1));
        // Picking a file finishes the chooser with RESULT_OK and the file's absolute path.
        assertTrue(chooser.isFinishing());
    }

    /**
     * Any failure to read or parse the file gives a WorkoutLevels from the no-argument
     * constructor, which the wait treats as not yet saved.
     */
    private static WorkoutLevels savedLevels(File file) {
        try {
            return new WorkoutLevels(i.v.v.readTextFile(file));
        } catch (Exception e) {
            return new WorkoutLevels();   // not (fully) written yet
        }
    }

    private static void show(FragmentActivity host, Fragment page) {
        // commitNow adds the page synchronously, and idling then runs what it posted, so the
        // following checks see its views.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment content(FragmentActivity host) {
        Fragment page = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Setup pages hold their content in a child fragment manager under R.id.fragment_host.
        // With no page shown, this line throws.
        return page.getChildFragmentManager().findFragmentById(R.id.fragment_host);
    }

    private static String text(FragmentActivity host, int id) {
        View v = host.findViewById(id);
        // When the id belongs to a container, its first child is cast to TextView, and any other
        // view type there makes the cast throw.
        if (!(v instanceof TextView)) v = ((android.view.ViewGroup) v).getChildAt(0);
        return ((TextView) v).getText().toString();
    }
}
