/*
 * Full-screen map fragment with a menu item that stores the shown workout through the workout
 * content provider. A tap starts a SaveWorkoutTask, which prepares and inserts the workout on a
 * background thread. Its onPostExecute then runs on the UI thread, shows the result and marks the
 * workout saved. savingWorkout and workoutSaved block repeat saves. The workout, as JSON, and the
 * saved flag are carried through the saved instance state when the fragment is recreated.
 */
package app.mapsforge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.data.Workout;
import app.data.WorkoutJson;
import app.device.DeviceInfo;
import app.device.ObjectIds;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;

import app.util.StringUtils;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import org.json.JSONObject;
import org.myworkouts.R;

/**
 * A map fragment that lets the user save the displayed workout.
 */
public class WorkoutSaveMapFragment extends ElevationChartFragment {

    /**
     * Set only after a successful insert; it disables the save item and turns further taps into
     * no-ops.
     */
    public boolean workoutSaved;

    /**
     * True from the tap until onPostExecute, so a second tap during a save starts no second task.
     */
    private boolean savingWorkout;

    public WorkoutSaveMapFragment() {
        inFullScreen = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The workout is restored from its JSON form. If parsing fails, workoutData stays null,
        // and onPrepareOptionsMenu then disables the save item.
        if (savedInstanceState != null) {
            String extraWorkout = savedInstanceState.getString("STATE_WORKOUT");
            if (v.isNotEmpty(extraWorkout)) {
                // parse workout json
                try {
                    workoutData = WorkoutJson.workoutFromJson(new JSONObject(extraWorkout), WorkoutJson.WorkoutFormat.PARCEL);
                } catch (Exception e) {
                    StringUtils.logErrorException("oAC -> e=", e, "app-ITVF", e);
                    workoutData = null;
                }
            }
            // Defaults to false when the key is missing.
            workoutSaved = savedInstanceState.getBoolean("STATE_WORKOUT_SAVED", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mapsforge_menu_save_workout, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mapsforge_save_workout) {
            // Either flag makes the tap a no-op that still returns true, so the item counts as
            // handled.
            if (workoutSaved || savingWorkout) {
                return true;
            }
            savingWorkout = true;
            new SaveWorkoutTask().execute(workoutData);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class SaveWorkoutTask extends AsyncTask<Workout, Integer, Uri> {

        @Override
        public Uri doInBackground(Workout... workouts) {
            Uri uri = null;
            Context context = MyWorkoutsApp.getAppContext();
            if (context != null) {
                try {
                    Workout newWorkout = workouts[0];
                    ContentResolver cr  = context.getContentResolver();

                    v.deriveFilteredTrack(newWorkout, true);

                    if (newWorkout.lastUpdated <= 0) {
                        Log.w("app-DAO", "insert: lastUpd not set!");
                        newWorkout.lastUpdated = v.lastUpdatedNow();
                    }

                    // assign a new id only at first insert
                    if (newWorkout.extId == null) {
                        newWorkout.extId = ObjectIds.nextId();
                    }

                    ContentValues cv = v.workoutValues(newWorkout);

                    Uri insertedUri;
                    // The labeled block lets a failed insert skip the id assignment and go on with
                    // insertedUri null, so the failure is reported below rather than through the
                    // outer catch.
                    insert:
                    {
                        try {
                            insertedUri = cr.insert(WorkoutProvider.Workouts.contentUri, cv);
                        } catch (Exception e) {
                            Log.w("app-DAO", "insert failed; contentResolver: " + e);
                            insertedUri = null; // failure
                            break insert;
                        }
                        newWorkout.id = (int) WorkoutDao.idFromUri(insertedUri);
                    }

                    if (insertedUri == null) {
                        AnalyticsTracker.getInstance().sendException("app-ITVF", "SaveWorkout failed");
                    } else {
                        // count only successful edits/creates:
                        AppRateHelper.incrementLaunchCount(context, 2);
                    }
                    uri = insertedUri;

                } catch (Exception e) {
                    StringUtils.logErrorException("SaveWorkout e=", e, "app-ITVF", e);
                    MyWorkoutsApp.instance.reportError(e);
                    AnalyticsTracker.getInstance().sendException("app-ITVF",
                            "SaveWorkout (after ImportGpx) error " + e);
                }
            }
            return uri;
        }

        @Override
        public void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            // Cleared first so that after a failed save another tap can try again.
            savingWorkout = false;
            FragmentActivity activity = getActivity();
            Context context = activity;
            // Uses the application context when the fragment is detached or its activity is dead,
            // so the toast can still be shown.
            if (context == null || DeviceInfo.isActivityDead(activity)) {
                context = MyWorkoutsApp.getAppContext();
            }

            if (uri == null) {
                Toast.makeText(context, R.string.toast_save_new_workout_failed, Toast.LENGTH_LONG).show();
            } else {
                workoutSaved = true;
                if (activity != null) {
                    // Rebuilds the menu so onPrepareOptionsMenu greys out the save item.
                    activity.invalidateOptionsMenu();
                }
                Toast.makeText(context, R.string.toast_gpx_file_saved_as_workout, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.mapsforge_toggle_seekbar);
        if (item != null) {
            item.setChecked(seekBarVisible);
        }
        // The save item is enabled only when there is a workout that is not yet saved; after a
        // successful save it turns grey.
        MenuItem item2 = menu.findItem(R.id.mapsforge_save_workout);
        if (item2 != null) {
            item2.setEnabled(workoutData != null && !workoutSaved);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The JSON uses the PARCEL format that onActivityCreated parses back; an empty JSON string
        // is not stored.
        if (workoutData != null) outState.putLong("STATE_WORKOUT_ID", workoutData.id);
        if (workoutData != null) {
            String extraWorkout = WorkoutJson.workoutToJsonString(workoutData, WorkoutJson.WorkoutFormat.PARCEL);
            if (v.isNotEmpty(extraWorkout)) outState.putString("STATE_WORKOUT", extraWorkout);
        }
        outState.putBoolean("STATE_WORKOUT_SAVED", workoutSaved);
    }
}
