/*
 * Serializes one workout to JSON in EXPORT format on a background thread and passes the text to
 * v.writeTextFile for current-workout.json.gz in the app's files directory.
 * UnsavedWorkoutCheckTask looks for that same file, and WatchdogRestoreTask parses it back with
 * the same format.
 */
package app.workout.support;

import android.content.Context;
import android.os.AsyncTask;

import app.data.WorkoutJson;
import app.data.Workout;
import app.util.StringUtils;

import i.v.v;

import java.io.File;

/**
 * Asynchronously write workout out as JSON to the backup file.
 */
public class BackupSaveTask extends AsyncTask<Void, Void, Void> {

    public final Workout workout;
    public final Context context;

    public BackupSaveTask(
            Workout workout,
            Context context) {

        this.workout = workout;
        this.context = context;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            String jsonString =
                    WorkoutJson.workoutToJsonString(workout, WorkoutJson.WorkoutFormat.EXPORT);

            File dataDir = context.getFilesDir();

            File dataFile = new File(dataDir, "current-workout.json.gz");
            dataFile.getAbsolutePath();
            v.writeTextFile(jsonString, dataFile);
        } catch (Exception ex) {
            // Any failure is only logged; the task still returns null, and no caller learns of it.
            StringUtils.logErrorException("saving backup-file failed with ", ex, "acme-WdogU", ex);
        }

        return null;
    }
}
