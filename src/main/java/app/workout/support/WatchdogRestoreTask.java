/*
 * Restores a workout from the backup file into the workouts content provider, then tells the user
 * whether that worked. doInBackground parses the file in EXPORT format, gives the workout a fresh
 * extId and timestamp, and inserts it through the ContentResolver. It returns true only when the
 * insert produced a URI, and onPostExecute turns that flag into a success or failure dialog with
 * one OK button.
 */
package app.workout.support;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.data.WorkoutJson;
import app.data.Workout;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.device.DeviceInfo;
import app.device.ObjectIds;
import app.util.StringUtils;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import java.io.File;

import org.json.JSONObject;
import org.myworkouts.R;

/**
 * Asynchronously load "unsaved" DogWatch'ed workout back from old file, and present
 * result to user.
 */
public class WatchdogRestoreTask extends AsyncTask<Void, Void, Boolean> {

    public final File dataFile;
    public final Activity activity;

    public WatchdogRestoreTask(
            File dataFile,
            Activity activity) {

        this.dataFile = dataFile;
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        Boolean result;
        try {
            String jsonString = v.readTextFile(dataFile);
            if (jsonString == null) { // can happen
                result = false;
            } else {
                JSONObject jsonObject = new JSONObject(jsonString);
                Workout workout = WorkoutJson.workoutFromJson(
                        jsonObject, WorkoutJson.WorkoutFormat.EXPORT);

                // The restored copy gets a new external id and update time and is marked as
                // changed and fully loaded, with lastSynced cleared to 0, before it is stored as a
                // new row.
                workout.extId = ObjectIds.nextId();
                workout.lastUpdated = v.lastUpdatedNow();
                workout.dataChanged = true;
                workout.loadState = Workout.LoadState.FULL;
                workout.updateCompression();
                workout.lastSynced = 0;
                // These run before v.workoutValues builds the row, so whatever they change on the
                // workout is part of what gets inserted.
                v.completeCalories(workout);
                v.deriveFilteredTrack(workout, true);

                Context appContext = MyWorkoutsApp.getAppContext();

                ContentResolver contentResolver = appContext.getContentResolver();
                if (workout.lastUpdated <= 0) {
                    Log.w("acme-DAO", "insert: lastUpd not set!");
                    workout.lastUpdated = v.lastUpdatedNow();
                }
                if (workout.extId == null) {
                    workout.extId = ObjectIds.nextId();
                }

                ContentValues values = v.workoutValues(workout);
                Uri uri = null;
                boolean inserted = false;
                // An exception from insert is logged and leaves uri null, so the result is false
                // without reaching the outer catch.
                try {
                    uri = contentResolver.insert(WorkoutProvider.Workouts.contentUri, values);
                    inserted = true;
                } catch (Exception ex) {
                    Log.w("acme-DAO", "insert failed; contentResolver: " + ex);
                }
                if (inserted) {
                    workout.id = (int) WorkoutDao.idFromUri(uri);
                }

                // v.deleteRecordingBackup runs only after a URI came back; on failure the file
                // stays, so UnsavedWorkoutCheckTask can find it and ask again.
                if (uri != null) {
                    v.deleteRecordingBackup(appContext);
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Exception ex) {
            // Any other failure, such as malformed JSON, is logged and reported to the app and
            // yields false.
            StringUtils.logErrorException("saving watchdog workout file failed: ", ex, "acme-WdogU", ex);
            MyWorkoutsApp.instance.reportError(ex);
            result = false;
        }

        return result;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Every path of doInBackground assigns a Boolean, so the unboxing in setMessage below
        // never meets null; a finished activity gets no dialog.
        if (DeviceInfo.isActivityDead(activity)) {
            return;
        }
        Activity activity = this.activity;
        DialogInterface.OnClickListener dialogDismiss = (dialogInterface, __) ->
                v.dismissDialog(dialogInterface, activity);

        try {
            Log.w("acme-WdogU", "show alert unsaved wo 2");
            AlertDialog.Builder question = new AlertDialog.Builder(this.activity)
                    .setTitle(R.string.alert_unsaved_workout_title)
                    .setMessage(result ?
                            R.string.alert_unsaved_workout_success :
                            R.string.alert_unsaved_workout_failure)
                    .setPositiveButton(android.R.string.ok, dialogDismiss);
            AlertDialog dialog = question.create();
            dialog.show();
        } catch (Exception ex) {
            // ignored
        }
    }
}
