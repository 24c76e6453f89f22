/*
 * Shows export options for one workout, loaded by the ID in the fragment arguments, and hands the
 * chosen options to a background job. onCreatePreferences loads the workout through the content
 * resolver and closes the activity when none is found. It then hides the format options that do
 * not fit a workout with samples (outdoor) or without them (indoor). The folder picker stores a
 * persisted tree URI in app preferences and shows the folder's display name as the summary.
 * Pressing OK reads the stored choices, checks the picked folder, enqueues the export work, sends
 * an analytics event and finishes the activity 500 ms later.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.data.Workout;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.analytics.AnalyticsTracker;
import app.device.DeviceInfo;
import app.util.StringUtils;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.service.ExportWorkoutJobIntentService;

import i.v.v;

import org.myworkouts.R;

public class ExportWorkoutFragment extends BasePreferenceFragment {

    /**
     * Preference keys; K_EXPORT_DIRECTORY both stores the picked tree URI string and names the
     * preference whose summary shows that folder's name.
     */
    private static final String K_EXPORT_BEST_TRACK = "exportWorkoutBestTrack";
    private static final String K_EXPORT_DEST_SHARE = "exportWorkoutDestShare";
    private static final String K_EXPORT_DEST_PICK_DIR = "exportWorkoutDestPickDir";
    private static final String K_EXPORT_DIRECTORY = "exportWorkoutDir";

    /**
     * Lets onActivityResult tell the folder picker's result apart from any other result.
     */
    private static final int REQUEST_LOCAL_DIR_PICKER = 107;

    /**
     * Stays null until onCreatePreferences loads a row; exportWorkout and the format trimming both
     * read it.
     */
    public Workout workout;
    /**
     * Main-looper handler created in onCreatePreferences; exportWorkout uses it to finish the
     * activity after a delay.
     */
    public Handler handler;

    /**
     * Turns a stored tree URI string into the folder's display name, or the "no directory
     * selected" text when there is nothing usable.
     */
    public final String getDirectoryName(String uriStr) {
        if (v.isEmpty(uriStr)) {
            return getString(R.string.no_directory_selected);
        }

        try {
            Uri uri = Uri.parse(uriStr);
            // A picker URI names a tree, not a document; building the document URI from the tree's
            // own ID points at the root folder, so DocumentFile can query its name.
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                    DocumentsContract.getTreeDocumentId(uri));
            return DocumentFile.fromSingleUri(getActivity(), documentUri).getName();
        } catch (Exception e) {
            Log.w("mwo-ExWoSF", StringUtils.newBuilder("getName for uri failed e=")
                    .append(e.getLocalizedMessage())
                    .append(" uri=").append(uriStr).toString());
            return getString(R.string.no_directory_selected);
        }
    }

    /**
     * A null name means "resolve it from the stored URI"; a non-null name is shown as given.
     */
    public final void updateDirPreference(String name) {
        Preference pref = findPreference(K_EXPORT_DIRECTORY);
        if (pref != null) {
            if (name == null) {
                // When no folder was ever picked this reads null, and getDirectoryName then
                // supplies the placeholder text.
                name = getAppPreferences().getString(K_EXPORT_DIRECTORY, null);
                name = getDirectoryName(name);
            }
            pref.setSummary(name);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();

        // Handles only a confirmed folder pick; a cancelled picker leaves the stored folder
        // untouched.
        if (requestCode == REQUEST_LOCAL_DIR_PICKER
                && resultCode == Activity.RESULT_OK
                && DeviceInfo.isActivityAlive(activity)) {

            String msg = "docTree returned rc=" + resultCode + " data=" + data;
            if (data == null || data.getData() == null) { /* nothing to do */ } else {
                Uri uri = data.getData();

                // Persisting the read/write grant keeps access to the folder after the app
                // restarts; this works because openDirectoryPicker asks for
                // FLAG_GRANT_PERSISTABLE_URI_PERMISSION.
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                final String uris = uri.toString();
                SharedPreferences prefs = getAppPreferences();
                // apply() writes in the background, so the summary is built from the URI string in
                // hand rather than read back from preferences.
                prefs.edit().putString(K_EXPORT_DIRECTORY, uris).apply();

                updateDirPreference(getDirectoryName(uris));
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Created here, before any early return, so the handler exists whenever exportWorkout can
        // run.
        handler = new Handler(Looper.getMainLooper());
        addPreferencesFromResource(R.xml.workout_export_settings);

        long id = 0L;

        Bundle args = getArguments();
        if (args != null) {
            // A missing argument reads as 0, which skips loading; workout then stays null and the
            // activity is closed below.
            id = args.getLong("PARAM_WORKOUT_ID");

            if (id > 0L) {
                Context context = getContext();
                Workout loaded;
                if (context == null) {
                    Log.w("mwo-ExWoSF", "context 0");
                    loaded = null;
                } else {
                    // Queries the single workout row with the full projection; the cursor is
                    // closed on both the found and not-found paths.
                    Cursor cursor = context.getContentResolver().query(WorkoutDao.workoutUri(id),
                            WorkoutProvider.Workouts.fullProjection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        loaded = v.workoutFromRow(cursor, true);
                        cursor.close();
                    } else {
                        Log.e("mwo-DAO", "workout not found: " + id);
                        if (cursor != null) {
                            cursor.close();
                        }
                        loaded = null;
                    }
                }
                workout = loaded;
            }
        }

        // Without a workout nothing else is wired up: the activity is finished and the rest of
        // this method is skipped.
        if (workout == null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return;
        }

        Preference aboutPref = findPreference("exportAbout");
        if (aboutPref != null) {
            aboutPref.setSummary(getString(R.string.export_workout_about_desc, workout.title(30)));

            // The about entry only reminds the user to press OK; returning true marks the click as
            // handled.
            aboutPref.setOnPreferenceClickListener(preference -> {
                Toast.makeText(getContext(), R.string.toast_use_ok_button, Toast.LENGTH_SHORT)
                     .show();
                return true;
            });
        }

        PreferenceCategory outOpt = (PreferenceCategory) findPreference("prefCatExpOptions");
        Preference outFmt = findPreference("exportWorkoutFormatOutdoor");
        Preference inFmt = findPreference("exportWorkoutFormatIndoor");
        Preference outBt = findPreference("exportWorkoutBestTrack");

        // The options are trimmed only when all four preferences exist in the inflated XML.
        if (outOpt != null && outFmt != null && inFmt != null
                && outBt != null) {
            // Example: a workout with samples keeps the outdoor format and best-track options and
            // drops the indoor format; one without samples keeps only the indoor format.
            // exportWorkout reads the matching format key.
            if (workout.hasSamples()) {
                outOpt.removePreference(inFmt);
            } else {
                outOpt.removePreference(outFmt);
                outOpt.removePreference(outBt);
            }
        }

        Preference dirPref = findPreference(K_EXPORT_DIRECTORY);
        if (dirPref != null) {
            // The picked folder comes back through onActivityResult with REQUEST_LOCAL_DIR_PICKER.
            dirPref.setOnPreferenceClickListener(this::openDirectoryPicker);
            updateDirPreference(null);
        }

        Preference pickDirPref = findPreference(K_EXPORT_DEST_PICK_DIR);
        if (pickDirPref != null) {
            // Turning the option on checks the stored folder at once and warns when it is not a
            // directory. The change is still accepted, so exportWorkout repeats the check and
            // stops there.
            pickDirPref.setOnPreferenceChangeListener((preference, newValue) -> {
                if (Boolean.TRUE.equals(newValue)) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return true;

                    SharedPreferences pref = getAppPreferences();
                    String locDir = pref.getString(K_EXPORT_DIRECTORY, null);
                    DocumentFile df = v.pickedFolder(activity, locDir);
                    if (df == null || !df.isDirectory()) {
                        showPickDirWarning();
                    }
                }
                return true;
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the preference fragment's root view is a LinearLayout, so the OK/Cancel row is
        // appended below the list.
        LinearLayout layout = (LinearLayout) view;
        LayoutInflater inflater = getLayoutInflater();

        View okCancelButtons = inflater.inflate(R.layout.partial_cancel_ok_buttons,
                layout, false);
        layout.addView(okCancelButtons);

        View btn = okCancelButtons.findViewById(R.id.btnOK);
        btn.setOnClickListener(view1 -> exportWorkout());

        btn = okCancelButtons.findViewById(R.id.btnCancel);
        btn.setOnClickListener(view1 -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });
    }

    /**
     * Collects the export choices from app preferences, checks them and queues the export; the
     * activity closes shortly after.
     */
    public final void exportWorkout() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        SharedPreferences prefs = getAppPreferences();
        boolean destShare = prefs.getBoolean(K_EXPORT_DEST_SHARE, false);
        boolean destPickDir = prefs.getBoolean(K_EXPORT_DEST_PICK_DIR, false);

        // Example: share off and pick-folder off gives share on. Pick-folder on with share off
        // exports only to the folder.
        if (!destPickDir && !destShare) {
            // no destination chosen, fall back to sharing
            destShare = true;
        }

        String exportFormat;
        // Reads the same format key whose preference stayed visible in onCreatePreferences,
        // defaulting to "FIT".
        if (workout.hasSamples()) {
            exportFormat = prefs.getString("exportWorkoutFormatOutdoor", "FIT");
        } else {
            exportFormat = prefs.getString("exportWorkoutFormatIndoor", "FIT");
        }

        boolean bestTrack = prefs.getBoolean(K_EXPORT_BEST_TRACK, true);

        String locDir = prefs.getString(K_EXPORT_DIRECTORY, null);
        // A pick-folder export with no usable directory shows the warning and queues nothing.
        if (destPickDir) {
            DocumentFile df = v.pickedFolder(activity, locDir);
            if (df == null || !df.isDirectory()) {
                showPickDirWarning();
                return;
            }
        }

        Intent intent = new Intent();
        // locDir is passed even when the pick-folder option is off.
        intent.putExtra("PARAM_WORKOUT_ID", workout.id);

        intent.putExtra("PARAM_EXPORT_FORMAT", exportFormat);
        intent.putExtra("PARAM_EXPORT_DEST", destShare);
        intent.putExtra("PARAM_EXPORT_PICK_DIR", destPickDir);
        intent.putExtra("PARAM_EXPORT_DIR", locDir);

        intent.putExtra("PARAM_EXPORT_BEST_TRACK", bestTrack);

        // JobIntentService expects the same job ID, here 1711, for all work enqueued to one
        // service class.
        JobIntentService.enqueueWork(activity, ExportWorkoutJobIntentService.class,
                1711, intent);

        Toast.makeText(activity, R.string.toast_export_started, Toast.LENGTH_LONG)
             .show();

        AnalyticsEvent aev;
        // The work is already enqueued and the toast shown before this mapping, so a format string
        // outside these five cases throws only after the job is queued.
        switch (exportFormat) {
            case "FIT":
                aev = AnalyticsEvent.ExportFit;
                break;
            case "FIT_CSV":
                aev = AnalyticsEvent.ExportCsv;
                break;
            case "MWO_CSV":
                aev = AnalyticsEvent.ExportMwoCsv;
                break;
            case "GPX_TRACK":
                aev = AnalyticsEvent.ExportGpxTrack;
                break;
            case "GPX_WORKOUT":
                aev = AnalyticsEvent.ExportGpxWorkout;
                break;
            default:
                throw new IllegalStateException();
        }

        AnalyticsTracker.getInstance()
                        .sendEvent(aev);

        // Runs later on the main looper and checks getActivity() again, because the fragment may
        // have been detached by then.
        handler.postDelayed(() -> {
            Activity activity1 = getActivity();
            if (activity1 != null) {
                activity1.finish();
            }
        }, 500L);
    }

    /**
     * Starts the system folder picker; returning true consumes the click even when the fragment is
     * detached.
     */
    public boolean openDirectoryPicker(Preference preference) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The persistable flag is what allows onActivityResult to call
            // takePersistableUriPermission on the returned URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_LOCAL_DIR_PICKER);
        }

        return true;
    }

    /**
     * Warns that a folder must be picked; it does nothing when the fragment has no activity.
     */
    public final void showPickDirWarning() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_warning);
        builder.setTitle(R.string.alert_title_attention);

        String str = activity.getString(R.string.message_have_to_pick_dir);
        builder.setMessage(str);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            v.dismissOwnDialog(dialog);
        });

        builder.show();
    }
}
