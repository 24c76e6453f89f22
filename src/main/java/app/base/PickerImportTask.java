/*
 * Completes an analysis task launched from the picker import activity. The progress dialog is
 * dismissed, a message reports the file name, the number of workouts found and the number of
 * errors, and the import button is shown only if workouts were found. Clicking the button hides it
 * and starts the import for the analyzed URI; a null result shows the failure string.
 */
package app.base;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.goebl.myworkouts.activities.ImportWorkoutsByPickerActivity;

import i.v.v;

import org.myworkouts.R;

import app.util.StringUtils;

/**
 * Shows the result of analyzing a workout file and offers to import its workouts.
 */
public class PickerImportTask extends ImportAllActivity.ImportTask {
    public final ImportWorkoutsByPickerActivity activity;
    public final Uri uri;

    public PickerImportTask(ImportWorkoutsByPickerActivity activity, Activity hostingActivity, boolean analyzeOnly, Uri uri) {
        super(hostingActivity, analyzeOnly);
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onPostExecute(ImportAllActivity.ImportResult o) {
        ImportAllActivity.ImportResult r = (ImportAllActivity.ImportResult) o;

        // The dialog is only dismissed if one was created for this task.
        if (progressDialog != null)
            v.dismissDialog(progressDialog, activityRef.get());

        if (r != null) {
            final String message = StringUtils.newBuilder("Analyzing completed: File '")
                    .append(this.activity.getFileName(uri)).append("' contains ")
                    .append(r.imported).append(" workouts.\nErrors: ").append(r.failed)
                    .toString();
            this.activity.messageView.setText(message);

            final Button importButton = (Button) this.activity.findViewById(R.id.btnImportAll);

            // Example: a file with 3 workouts and 1 error shows both numbers and a visible button;
            // 0 workouts keeps the button invisible.
            if (r.imported > 0) {
                importButton.setActivated(true);
                importButton.setVisibility(View.VISIBLE);
                importButton.setOnClickListener(v -> {
                    // remove handler so that it can't be clicked twice
                    importButton.setOnClickListener(null);
                    importButton.setVisibility(View.INVISIBLE);
                    this.activity.messageView.setText("Workouts are about to be imported in the background.\nYou will receive a notification when finished.");
                    // The URI analyzed here is imported with the analyzed count, after the button
                    // has been hidden and its listener removed.
                    this.activity.startImport(uri, r.imported);
                });
            } else {
                importButton.setVisibility(View.INVISIBLE);
            }
        } else {
            this.activity.messageView.setText(R.string.message_import_all_failed);
        }
    }
}
