/*
 * Lets the user choose a workouts file in the system picker and imports it with a
 * PickerImportTask. Analytics, the launch count and the picker happen only on a fresh start (null
 * saved state), so rotation does not reopen the picker; the prompt text is set on every creation.
 * Cancelled picks and results for other request codes go to the base class's onActivityResult.
 */
package com.goebl.myworkouts.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.base.ImportAllActivity;
import app.base.PickerImportTask;
import app.device.DeviceInfo;
import app.workout.support.AnalyticsEvent;

import org.myworkouts.R;

public class ImportWorkoutsByPickerActivity extends ImportAllActivity {

	/**
	 * Lets onActivityResult tell this picker's result apart from others.
	 */
	private static final int REQUEST_CODE_IMPORT_WORKOUTS_WITH_PICKER = 1509;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			AnalyticsTracker analytics = AnalyticsTracker.getInstance();
			analytics.sendEvent(AnalyticsEvent.ImportAllPicker);
			AppRateHelper.incrementLaunchCount(this, 1);
		}

		messageView.setText(R.string.import_workouts_pick_a_file);
		if (savedInstanceState == null) {
			DeviceInfo.openFilePicker(this, "*/*", REQUEST_CODE_IMPORT_WORKOUTS_WITH_PICKER);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_IMPORT_WORKOUTS_WITH_PICKER: {
					if(resultCode == RESULT_OK) {
						String debugInfo = "result " + data;

						// try to import file
						Uri uri = data.getData();
						if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
							importTask = new PickerImportTask(this, this, true, uri);
							importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{uri});

						} else {
							messageView.setText(getString(R.string.message_try_another_file_manager_for_file_picking));
						}

					} else {
						// A cancelled or failed pick is passed to the base class handler.
						super.onActivityResult(requestCode, resultCode, data);
					}
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

}
