package app.upload.googlefit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.data.ColorPreset;
import app.data.TimeRange;
import app.data.Workout;
import app.device.DeviceInfo;
import app.log.AppLog;
import app.log.Level;
import app.provider.WorkoutDao;
import app.provider.WorkoutTypeDao;
import app.workout.support.AnalyticsEvent;
import app.workout.support.WorkoutLoader;

import b.e.a.a.d.k.d;
import b.e.a.a.d.l.p;
import b.e.a.a.g.b_2;
import b.e.a.a.h.f.l0;
import b.e.a.a.h.f.p0;
import b.e.a.a.k.f;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.data.zzc;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import i.v.v;

import java.util.Collections;
import java.util.Iterator;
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


	public GoogleFitUploader(Context context) {
		this.context = context;
		context.getString(R.string.ntf_title_workout_upload);
		this.workoutStore = new WorkoutDao(context.getContentResolver());
		this.uploadStore = new WorkoutTypeDao(context.getContentResolver());
		this.packageInfo = DeviceInfo.getPackageInfo2(context);
	}


	/**
	 * Builds one Fit session for the workout with activity points and, when known, calories, then
	 * inserts it. The name, note length, identifier and time checks run before any request is
	 * sent; the returned task reports the insert outcome.
	 */
	public static f<Void> upload(final Context context, long workoutId) {
		final GoogleFitUploader ins = new GoogleFitUploader(context);
		AppLog.log(Level.INFO, "Upload to Google Fit starts");

		// 1) prepare
		ins.workout = ins.workoutStore.findById(workoutId, true);
		ins.uploadInfo = ins.uploadStore.findByAbbr(ins.workout.type);
		if (ins.uploadInfo == null) {
			ins.uploadInfo = new ColorPreset();
		}

		// 2) check workout data
		Workout workout = ins.workout;
		if (workout == null) {
			return v.f0(new Exception("Workout hasn't got data"));
		}



		// 3) determine start and end time (will be used twice)
		final long endTime = workout.isFullyLoaded() && workout.data.sampleCount() > 0
				? workout.data.samples.getEndTime()
				: (workout.execDate + workout.duration);
		// Times come from the samples only when the workout is fully loaded and has at least one
		// sample. Otherwise they come from execDate and duration, e.g. execDate 1000000 and
		// duration 60000 give 1000000 to 1060000 ms.
		final long startTime = workout.isFullyLoaded() && workout.data.sampleCount() > 0
				? workout.data.samples.getStartTime()
				: workout.execDate;

		// Limited to 100 so it fits the session name limit checked below.
		String sessionName = workout.title(100);

		// Calories
		DataSet dataSetCalories = null;
		// Calories are added only when positive, as a single point spanning the whole workout.
		if (workout.bio != null && workout.bio.netCalories > 0) {
			DataSource.a calorieSourceBuilder = new DataSource.a();
			calorieSourceBuilder.c = zzc.h(ins.packageInfo.packageName);
			calorieSourceBuilder.a = DataType.k;
			calorieSourceBuilder.b = 0;
			DataSource dataSource = calorieSourceBuilder.a();
			v.u(dataSource, "DataSource should be specified");

			dataSetCalories = new DataSet(dataSource);

			DataPoint calorie = dataSetCalories.t();
			calorie.y(startTime, endTime, TimeUnit.MILLISECONDS);
			Value calorieValue = calorie.x(Field.y);
			v.x(calorieValue.b_4 == 2,
					"Attempting to set an float value to a field that is not in FLOAT format.  Please check the data type definition and use the right format.");
			calorieValue.c = true;
			calorieValue.d = (float) workout.bio.netCalories;
			dataSetCalories.h(calorie);
		}

		// Workout/Activity
		DataSource.a workoutSourceBuilder = new DataSource.a();
		workoutSourceBuilder.c = zzc.h(ins.packageInfo.packageName);
		workoutSourceBuilder.a = DataType.i_3;
		workoutSourceBuilder.b = 0;
		DataSource dataSource = workoutSourceBuilder.a();
		v.u(dataSource, "DataSource should be specified");

		DataSet dataSetWorkout = new DataSet(dataSource);

		// Each sample TimeRange becomes its own activity point carrying the workout type's
		// category. Without samples, one point covers start to end.
		if (workout.data != null && workout.data.sampleCount() > 0) {
			// samples
			for (TimeRange range : workout.data.samples) {
				DataPoint point = dataSetWorkout.t();
				point.y(range.start, range.end, TimeUnit.MILLISECONDS);
				point.x(Field.e).t(ins.uploadInfo.category);
				dataSetWorkout.h(point);
			}
		} else {
			// one point
			DataPoint point = dataSetWorkout.t();
			point.y(startTime, endTime, TimeUnit.MILLISECONDS);
			point.x(Field.e).t(ins.uploadInfo.category);
			dataSetWorkout.h(point);
		}


		// 4) Create The Session
		Session.a sessionBuilder = new Session.a();
		v.n(sessionName.length() <= 100, "Session name cannot exceed %d characters", 100);
		sessionBuilder.c = sessionName;
		// The note goes in unshortened, so a note over 1000 characters stops the upload here. A
		// null note throws NullPointerException.
		String description = workout.note;
		v.n(description.length() <= 1000, "Session description cannot exceed %d characters", 1000);
		sessionBuilder.e = description;
		// identifier without underscores
		String identifier = workout.extId != null ? workout.extId.replaceAll("_", "") : null;
		v.l(identifier != null && TextUtils.getTrimmedLength(identifier) > 0);
		sessionBuilder.d = identifier;
		sessionBuilder.f = p0.a(ins.uploadInfo.category);
		// Start must be positive and end later than start, so a workout of zero length is
		// rejected.
		v.x(startTime > 0L, "Start time should be positive.");
		sessionBuilder.a = TimeUnit.MILLISECONDS.toMillis(startTime);
		v.x(endTime >= 0L, "End time should be positive.");
		sessionBuilder.b = TimeUnit.MILLISECONDS.toMillis(endTime);
		v.x(sessionBuilder.a > 0L, "Start time should be specified.");
		v.x(sessionBuilder.b == 0L || sessionBuilder.b > sessionBuilder.a, "End time should be later than start time.");
		// The fallback identifier is the name followed by the start time in ms.
		if (sessionBuilder.d == null) {
			String name = sessionBuilder.c != null ? sessionBuilder.c : "";
			sessionBuilder.d = name + sessionBuilder.a;
		}
		Session session = new Session(sessionBuilder, null);


		// 5) Build The Insert Session Request
		SessionInsertRequest.a sessionInsertRequestBuilder = new SessionInsertRequest.a();
		sessionInsertRequestBuilder.a = session;
		sessionInsertRequestBuilder.a(dataSetWorkout);
		if (dataSetCalories != null) {
			sessionInsertRequestBuilder.a(dataSetCalories);
		}
		v.x(sessionInsertRequestBuilder.a != null, "Must specify a valid session.");
		v.x(sessionInsertRequestBuilder.a.h(TimeUnit.MILLISECONDS) != 0L,
				"Must specify a valid end time, cannot insert a continuing session.");
		Iterator<DataSet> dataSets = sessionInsertRequestBuilder.b.iterator();
		while (dataSets.hasNext()) {
			for (Iterator points = Collections.unmodifiableList(dataSets.next().d).iterator(); points.hasNext();) {
				DataPoint dataPoint = (DataPoint) points.next();
				sessionInsertRequestBuilder.b(dataPoint);
			}
		}
		for (DataPoint dataPoint : sessionInsertRequestBuilder.c) {
			sessionInsertRequestBuilder.b(dataPoint);
		}
		SessionInsertRequest insertRequest = new SessionInsertRequest(sessionInsertRequestBuilder, null);


		// 6) Insert The Session Via The History API
		Context context2 = ins.context;
		GoogleSignInAccount account = v.u0(context2);
		d apiClient = b_2.b(context2, account).g_2;

		l0 request = new l0(apiClient, insertRequest);
		f<Void> task = p.a(apiClient.a(request));

		// There are two listener pairs. The first logs and stores upload info; the second tracks
		// analytics and moves the rate counter by +2 on success or -2 on failure.
		task.c((b.e.a.a.k.d<Void>) ins::onUploadSuccess);
		task.b(exception -> {
			Log.e("appdev-GooWoUp", "There was a problem inserting the session: "
					+ exception.getLocalizedMessage());
		});

		task.c((b.e.a.a.k.d<Void>) aVoid -> {
			AnalyticsTracker.getInstance().track(AnalyticsEvent.GoogleFitUpload);
			AppRateHelper.incrementLaunchCount(context, 2);
		});
		task.b(exception -> {
			AnalyticsTracker.getInstance().trackWithValue(AnalyticsEvent.Error, exception.getMessage());
			AppRateHelper.incrementLaunchCount(context, -2);
		});

		return task;
	}

	public void onUploadSuccess(Void aVoid) {
		AppLog.log(Level.INFO, "Upload to Google Fit succeeded");
		// Failures in here are logged, not thrown, so the upload stays reported as a success.
		saveUploadInfo(workout.id);
		WorkoutLoader.instance.cachedWorkout = null; // refresh
	}

	public final void saveUploadInfo(long workoutId) {
		try {
			Workout wo1 = workoutStore.findById(workoutId, false);
			JSONObject xori = wo1.getOrCreateJson("googlefit");
			// Seconds since the epoch, not milliseconds.
			xori.put("created", System.currentTimeMillis() / 1000L);

			xori.toString();

			if (!workoutStore.updateExtra(wo1)) {
				Log.e("appdev-GooWoUp", "updating workout failed; id=" + wo1.id);
			}
		} catch (Exception e) {
			Log.e("appdev-GooWoUp", "saveUploadInfo failed; e=" + e.getMessage(), e);
		}
	}
}
