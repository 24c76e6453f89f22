/*
 * Uploads one stored workout to Google Fit as a session and records the upload when it succeeds.
 * The static upload method loads the workout and its type's upload settings into a fresh uploader.
 * It then derives one start and end time and builds an activity-segment data set plus an optional
 * calories data set. These are wrapped in a session insert request and sent through the Sessions
 * client for the last signed-in account. Listeners on the returned task store an upload timestamp
 * in the workout's extra JSON on success, and both outcomes report analytics and adjust the
 * app-rating launch count.
 */
package app.upload.googlefit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.data.ColorPreset;
import app.data.TimeRange;
import app.data.Workout;
import app.device.DeviceInfo;
import app.log.EventLog;
import app.provider.WorkoutDao;
import app.provider.WorkoutTypeDao;
import app.workout.support.AnalyticsEvent;
import app.workout.support.WorkoutLoader;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.myworkouts.R;

public class GoogleFitUploader {

	public final Context context;
	public final WorkoutDao workoutStore;
	public final WorkoutTypeDao uploadStore;
	public final PackageInfo packageInfo;

	public Workout workout;
	public ColorPreset uploadInfo;


	/**
	 * Creates both stores over the context's content resolver and reads the package info whose
	 * package name labels both data sources.
	 */
	public GoogleFitUploader(Context context) {
		this.context = context;
		context.getString(R.string.ntf_title_workout_upload);
		this.workoutStore = new WorkoutDao(context.getContentResolver());
		this.uploadStore = new WorkoutTypeDao(context.getContentResolver());
		this.packageInfo = DeviceInfo.getPackageInfo2(context);
	}


	/**
	 * Returns a failed task without contacting Google Fit when no workout is loaded for the id;
	 * otherwise returns the pending insert task, to which the caller can add its own listeners.
	 */
	public static Task<Void> upload(final Context context, long workoutId) {
		final GoogleFitUploader ins = new GoogleFitUploader(context);
		EventLog.DEFAULT.log(EventLog.Level.INFO, "Upload to Google Fit starts");

		// 1) prepare
		ins.workout = ins.workoutStore.findById(workoutId, true);
		// A missing type entry falls back to a new ColorPreset, so a category can be read for the
		// session and every activity point below.
		ins.uploadInfo = ins.workout != null ? ins.uploadStore.findByAbbr(ins.workout.type) : null;
		if (ins.uploadInfo == null) {
			ins.uploadInfo = new ColorPreset();
		}

		// 2) check workout data
		Workout workout = ins.workout;
		if (workout == null) {
			return Tasks.forException(new Exception("Workout hasn't got data"));
		}



		// 3) determine start and end time (will be used twice)
		final long endTime = workout.isFullyLoaded() && workout.data.sampleCount() > 0
				? workout.data.samples.endTime()
				: (workout.execDate + workout.duration);
		// Sample bounds are used only when the workout is fully loaded and has samples; otherwise
		// the span is execDate plus duration, e.g. execDate 1,000,000 ms and duration 600,000 ms
		// give 1,000,000 to 1,600,000 ms.
		final long startTime = workout.isFullyLoaded() && workout.data.sampleCount() > 0
				? workout.data.samples.getStartTime()
				: workout.execDate;

		String sessionName = workout.title(100);

		// Calories
		DataSet dataSetCalories = null;
		// Calories go out as a single data point over the whole session span, and only when net
		// calories are positive; missing bio data or zero calories leave this data set out of the
		// request.
		if (workout.bio != null && workout.bio.netCalories > 0) {
			DataSource.Builder calorieSourceBuilder = new DataSource.Builder();
			calorieSourceBuilder.setAppPackageName(ins.packageInfo.packageName);
			calorieSourceBuilder.setDataType(DataType.TYPE_CALORIES_EXPENDED);
			calorieSourceBuilder.setType(DataSource.TYPE_RAW);
			DataSource dataSource = calorieSourceBuilder.build();

			dataSetCalories = DataSet.create(dataSource);

			DataPoint calorie = dataSetCalories.createDataPoint();
			calorie.setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
			Value calorieValue = calorie.getValue(Field.FIELD_CALORIES);
			calorieValue.setFloat((float) workout.bio.netCalories);
			dataSetCalories.add(calorie);
		}

		// Workout/Activity
		DataSource.Builder workoutSourceBuilder = new DataSource.Builder();
		workoutSourceBuilder.setAppPackageName(ins.packageInfo.packageName);
		workoutSourceBuilder.setDataType(DataType.TYPE_ACTIVITY_SEGMENT);
		workoutSourceBuilder.setType(DataSource.TYPE_RAW);
		DataSource dataSource = workoutSourceBuilder.build();

		DataSet dataSetWorkout = DataSet.create(dataSource);

		// Each sample time range becomes its own activity segment with the type's category, so
		// gaps between ranges stay uncovered; without samples a single segment spans the whole
		// session.
		if (workout.data != null && workout.data.sampleCount() > 0) {
			// samples
			for (TimeRange range : workout.data.samples) {
				DataPoint point = dataSetWorkout.createDataPoint();
				point.setTimeInterval(range.startTime, range.endTime, TimeUnit.MILLISECONDS);
				point.getValue(Field.FIELD_ACTIVITY).setActivity(ins.uploadInfo.category);
				dataSetWorkout.add(point);
			}
		} else {
			// one point
			DataPoint point = dataSetWorkout.createDataPoint();
			point.setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
			point.getValue(Field.FIELD_ACTIVITY).setActivity(ins.uploadInfo.category);
			dataSetWorkout.add(point);
		}


		// 4) Create The Session
		Session.Builder sessionBuilder = new Session.Builder();
		sessionBuilder.setName(sessionName);
		// The note is cut to the 1000 character session limit. A null note is left out.
		String description = workout.note;
		if (description != null) {
			sessionBuilder.setDescription(description.length() > 1000 ? description.substring(0, 1000) : description);
		}
		// identifier without underscores
		String identifier = workout.extId != null ? workout.extId.replaceAll("_", "") : null;
		sessionBuilder.setIdentifier(identifier);
		sessionBuilder.setActivity(ins.uploadInfo.category);
		sessionBuilder.setStartTime(startTime, TimeUnit.MILLISECONDS);
		sessionBuilder.setEndTime(endTime, TimeUnit.MILLISECONDS);
		Session session = sessionBuilder.build();


		// 5) Build The Insert Session Request
		SessionInsertRequest.Builder sessionInsertRequestBuilder = new SessionInsertRequest.Builder();
		sessionInsertRequestBuilder.setSession(session);
		sessionInsertRequestBuilder.addDataSet(dataSetWorkout);
		if (dataSetCalories != null) {
			sessionInsertRequestBuilder.addDataSet(dataSetCalories);
		}
		SessionInsertRequest insertRequest = sessionInsertRequestBuilder.build();


		// 6) Insert The Session Via The History API
		Context context2 = ins.context;
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context2);
		// The insert runs asynchronously; all listeners are attached to the returned task right
		// after it is created.
		Task<Void> task = Fitness.getSessionsClient(context2, account).insertSession(insertRequest);

		// The bound method reads the uploader's workout field, which was set above and is non-null
		// on this path.
		task.addOnSuccessListener((OnSuccessListener<Void>) ins::onUploadSuccess);
		task.addOnFailureListener(exception -> {
			Log.e("appdev-GooWoUp", "There was a problem inserting the session: "
					+ exception.getLocalizedMessage());
		});

		task.addOnSuccessListener((OnSuccessListener<Void>) aVoid -> {
			AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.GoogleFitUpload);
			AppRateHelper.incrementLaunchCount(context, 2);
		});
		task.addOnFailureListener(exception -> {
			AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.Error, exception.getMessage());
			// A failure lowers the app-rating launch count by the same amount that a success
			// raises it.
			AppRateHelper.incrementLaunchCount(context, -2);
		});

		return task;
	}

	/**
	 * Called from the success listener; the cache is cleared after saving so the next load picks
	 * up the updated extra data.
	 */
	public void onUploadSuccess(Void aVoid) {
		EventLog.DEFAULT.log(EventLog.Level.INFO, "Upload to Google Fit succeeded");
		saveUploadInfo(workout.id);
		WorkoutLoader.instance.cachedWorkout = null; // refresh
	}

	/**
	 * Reloads the workout by id, adds or reuses its "googlefit" JSON entry and sets "created" to
	 * the current time in whole seconds, e.g. 5,999 ms becomes 5. Any exception, including a null
	 * workout, is logged and swallowed, so the success listener does not throw from here.
	 */
	public final void saveUploadInfo(long workoutId) {
		try {
			Workout wo1 = workoutStore.findById(workoutId, false);
			JSONObject xori = wo1.getOrCreateJson("googlefit");
			xori.put("created", System.currentTimeMillis() / 1000L);

			xori.toString();

			// A false result only logs, since the upload itself has already succeeded.
			if (!workoutStore.updateExtra(wo1)) {
				Log.e("appdev-GooWoUp", "updating workout failed; id=" + wo1.id);
			}
		} catch (Exception e) {
			Log.e("appdev-GooWoUp", "saveUploadInfo failed; e=" + e.getMessage(), e);
		}
	}
}
