/*
 * Finishes a workout-file analysis task started from the filter import activity. It closes the
 * progress dialog, reports the file name, how many workouts the file holds and how many failed,
 * and shows an import button that starts the real import for the same URI when at least one
 * workout was found. A null result shows the generic failure message instead.
 */
package app.base;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.goebl.myworkouts.activities.ImportWorkoutsByFilterActivity;

import i.v.v;

import org.myworkouts.R;

import app.util.StringUtils;

/**
 * Shows the result of analyzing a workout file and offers to import its workouts.
 */
public class FilterImportTask extends ImportAllActivity.ImportTask {
    public final ImportWorkoutsByFilterActivity activity;
    public final Uri uri;

    public FilterImportTask(ImportWorkoutsByFilterActivity activity, Activity hostingActivity, boolean analyzeOnly, Uri uri) {
        super(hostingActivity, analyzeOnly);
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onPostExecute(ImportAllActivity.ImportResult o) {
        ImportAllActivity.ImportResult r = (ImportAllActivity.ImportResult) o;

        if (progressDialog != null)
            v.dismissDialog(progressDialog, activityRef.get());

        if (r != null) {
            final String message = StringUtils.newBuilder("Analyzing completed: File '")
                    .append(this.activity.getFileName(uri)).append("' contains ")
                    .append(r.imported).append(" workouts.\nErrors: ").append(r.failed)
                    .toString();
            this.activity.messageView.setText(message);

            final Button importButton = (Button) this.activity.findViewById(R.id.btnImportAll);

            // With r.imported of 0 the button stays invisible, so an analysis that found no
            // workouts cannot start an import.
            if (r.imported > 0) {
                importButton.setActivated(true);
                importButton.setVisibility(View.VISIBLE);
                importButton.setOnClickListener(v -> {
                    // remove handler so that it can't be clicked twice
                    importButton.setOnClickListener(null);
                    importButton.setVisibility(View.INVISIBLE);
                    this.activity.messageView.setText("Workouts are about to be imported in the background.\nYou will receive a notification when finished.");
                    // Unlike the picker variant, this marks the activity's intent as consumed
                    // before the import starts.
                    this.activity.intentConsumed = true;
                    // The count found during analysis is handed to startImport together with the
                    // analyzed URI.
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
