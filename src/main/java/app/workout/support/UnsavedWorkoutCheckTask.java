/*
 * Looks on a background thread for the backup file left by BackupSaveTask and asks the user
 * whether to keep the workout. doInBackground returns the file only when the activity is alive,
 * the file is a readable regular file and v.isStoppedSaveRunning() is false, and in that case it
 * also raises a crash counter. onPostExecute shows a two-button dialog, and onUnsavedDialogChoice
 * turns the choice into a WatchdogRestoreTask or a call to v.deleteRecordingBackup.
 */
package app.workout.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.device.DeviceInfo;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import java.io.File;

import org.myworkouts.R;

/**
 * Check for un-saved workout and let user restore it.
 */
public class UnsavedWorkoutCheckTask extends AsyncTask<Void, Void, File> {

    public final Activity activity;

    public UnsavedWorkoutCheckTask(Activity activity) {

        this.activity = activity;
    }

    /**
     * The positive button starts a WatchdogRestoreTask on the thread-pool executor, and any other
     * button takes the else branch. The dialog goes to v.dismissDialog in both cases.
     */
    public static void onUnsavedDialogChoice(
            final Activity activity,
            final File dataFile,
            final DialogInterface dialogInterface,
            final int buttonIdx) {

        if (buttonIdx == AlertDialog.BUTTON_POSITIVE) {
            v.initMachineId();
            // THREAD_POOL_EXECUTOR lets the restore run in parallel with other AsyncTasks instead
            // of queuing behind them on the default serial executor.
            new WatchdogRestoreTask(dataFile, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            v.deleteRecordingBackup(activity);
        }

        v.dismissDialog(dialogInterface, activity);
    }

    @Override
    public File doInBackground(Void... voids) {
        if (DeviceInfo.isActivityDead(activity)) {
            return null;
        }

        // check for pre-existing workout
        Context appContext = activity;
        File dataDir = appContext.getFilesDir();
        // This name must match the one BackupSaveTask writes, or no backup is ever found.
        final File dataFile = new File(dataDir, "current-workout.json.gz");
        if (!dataFile.exists() ||
                !dataFile.isFile() ||
                !dataFile.canRead()) {
            return null;
        }

        if (v.isStoppedSaveRunning()) {
            return null;
        }

        // count this as a crashed recording
        SharedPreferences globalPrefs = MyWorkoutsApp.instance.getAppPreferences();
        if (globalPrefs != null) {
            // getInt defaults to 0, so the first detected backup stores 1; apply() writes the
            // preference asynchronously without blocking this thread.
            int crashCount = globalPrefs.getInt("recordingCrashed", 0);
            globalPrefs.edit().putInt("recordingCrashed", crashCount + 1).apply();
        }

        return dataFile;
    }

    @Override
    public void onPostExecute(final File dataFile) {
        super.onPostExecute(dataFile);

        // The activity may have finished during the background work, so it is checked again before
        // any dialog is built.
        if (dataFile == null || DeviceInfo.isActivityDead(activity)) {
            return;
        }

        final Activity activity = this.activity;

        // Both buttons share this listener; onUnsavedDialogChoice tells them apart by buttonIdx.
        DialogInterface.OnClickListener dialogButtonListener = (dialogInterface, buttonIdx) ->
                onUnsavedDialogChoice(activity, dataFile, dialogInterface, buttonIdx);

        Log.w("acme-WdogU", "show alert unsaved wo 1");
        AlertDialog.Builder question = new AlertDialog.Builder(this.activity)
                .setTitle(R.string.alert_unsaved_workout_title)
                .setMessage(R.string.alert_unsaved_workout_question)
                .setPositiveButton(R.string.btn_unsaved_workout_save_it, dialogButtonListener)
                .setNegativeButton(R.string.btn_unsaved_workout_drop_it, dialogButtonListener);
        AlertDialog dialog = question.create();
        dialog.show();
    }
}
