/*
 * Uploads one stored workout to Strava and waits for Strava to finish processing it. The static
 * upload method exports the workout to a FIT file in the cache directory and gzips it into a
 * hand-built multipart/form-data body with the name, note and external id. It posts that body to
 * the uploads endpoint, deletes the file, then polls the upload status on a fixed schedule until
 * an activity id or an error appears. On success it stores the activity id in the workout's extra
 * JSON.
 */
package app.upload.strava;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import app.about.AppRateHelper;
import app.analytics.AnalyticsTracker;
import app.data.ColorPreset;
import app.data.Workout;
import app.device.DeviceInfo;
import app.export.GpxExporter;
import app.fit.export.FitExporter;
import app.http.HttpClient;
import app.http.Request;
import app.http.Response;
import app.ant.plugin.PluginResult;
import app.multipart.MultipartBuilder;
import app.provider.WorkoutDao;
import app.provider.WorkoutTypeDao;
import app.workout.support.AnalyticsEvent;
import app.workout.support.WorkoutLoader;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.myworkouts.R;

public class StravaUploader {

	/**
	 * Wait targets measured from the end of the upload request, not gaps between polls; there are
	 * seven status requests at most, the last due about 45 seconds after the upload.
	 */
	public static final int[] pollDelaysMs = new int[] { 6000, 9000, 12000, 15000, 20000, 30000, 45000 };

	public final Context context;
	public final String title;
	public final WorkoutDao workoutStore;
	public final WorkoutTypeDao uploadStore;
	public final PackageInfo packageInfo;
	public final HttpClient apiRequest;

	public Workout workout;
	public ColorPreset uploadInfo;
	public String dataType;
	public JSONObject pollResponse;


	/**
	 * The bearer header set here is reused by the upload request and by every poll request.
	 */
	public StravaUploader(String accessToken, Context context) {
		this.context = context;
		this.title = context.getString(R.string.ntf_title_workout_upload);
		this.workoutStore = new WorkoutDao(context.getContentResolver());
		this.uploadStore = new WorkoutTypeDao(context.getContentResolver());
		this.packageInfo = DeviceInfo.getPackageInfo2(context);

		this.apiRequest = new HttpClient();
		this.apiRequest.setHeader("Authorization", "Bearer " + accessToken);
		// the API's address can be set through the app preference "stravaApiUrl"
		this.apiRequest.baseUrl = MyWorkoutsApp.instance.getAppPreferences()
				.getString("stravaApiUrl", "https://www.strava.com/api/v3");
	}


	/**
	 * Blocks for the whole upload and polling time and sleeps on the calling thread between polls;
	 * failures Strava reports come back as results, while I/O, interruption and JSON errors are
	 * thrown.
	 */
	public static PluginResult upload(Context context, String accessToken, long workoutId) throws IOException, InterruptedException, JSONException {
		StravaUploader sbli = new StravaUploader(accessToken, context);

		// 1) prepare
		sbli.workout = sbli.workoutStore.findById(workoutId, true);
		sbli.uploadInfo = sbli.workout == null ? null : sbli.uploadStore.findByAbbr(sbli.workout.type);
		if (sbli.uploadInfo == null) {
			sbli.uploadInfo = new ColorPreset();
		}
		// The ".gz" suffix tells the server the FIT data arrives gzip-compressed; the export
		// branch below still matches on the "fit" prefix.
		sbli.dataType = "fit";
		sbli.dataType += ".gz";

		PluginResult result = null;
		// 2) check that the workout has data
		if (sbli.workout == null || !(sbli.workout.isFullyLoaded() || sbli.workout.hasSamples())) {
			result = sbli.buildErrorResult(
					sbli.context.getString(
							R.string.upload_workout_to_platform_P1_failed_with_error_P2,
							"Strava",
							"Workout empty: no data, no track"));
			return result;
		}

		// 3) prepare file and data
		Date workoutDate = new Date(sbli.workout.execDate);
		String fileName = "myWorkout-" + v.fileNameDate(workoutDate) + "." + sbli.dataType;
		File tempDir = sbli.context.getCacheDir();
		File file = new File(tempDir, fileName);

		if (sbli.dataType.startsWith("fit")) {
			FitExporter fexporter = new FitExporter(sbli.packageInfo.versionCode, 4095, true);
			fexporter.writeFit(sbli.workout, sbli.uploadInfo, file);
		} else if (sbli.dataType.startsWith("gpx")) {
			GpxExporter gpxexporter = new GpxExporter(sbli.packageInfo.versionName, 4095, true);
			gpxexporter.exportFile(sbli.workout, file);
		} else {
			throw new IllegalStateException("unknown dataType " + sbli.dataType);
		}

		long origSize = file.length();

		// 4) prepare multipart/form-data
		MultipartBuilder multipart = new MultipartBuilder();

		// data_type
		multipart.addField("data_type", sbli.dataType);
		multipart.addField("external_id", sbli.workout.extId);

		// The note becomes the activity name; once the name part is 100 characters or more, the
		// full note is also sent as the description.
		if (v.isNotEmpty(sbli.workout.note)) {
			String partNote = v.truncate(sbli.workout.note, 100);
			multipart.addField("name", partNote);
			if (partNote.length() >= 100) {
				multipart.addField("description", sbli.workout.note);
			}
		}

		// 5) write multipart binary data (with GZIP compression)
		if (multipart.closed) {
			throw new IllegalStateException("Multipart already closed");
		}
		// The file part is written by hand after the fields: boundary line, disposition header,
		// then an empty line before the bytes.
		multipart.writeLine("--" + multipart.boundary);
		multipart.writeLine("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"");
		multipart.writeLine(null);

		int bufferSize = 4096;
		int outputSize = (int) file.length() / 5;

		byte[] buffer = new byte[bufferSize]; // 4KB
		try (FileInputStream origInputStream = new FileInputStream(file)) {
			ByteArrayOutputStream compressedStream = new ByteArrayOutputStream(outputSize);
			GZIPOutputStream outputStream = new GZIPOutputStream(compressedStream);
			int len;
			while ((len = origInputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, len);
			}
			outputStream.flush();
			// Closing the GZIP stream writes its trailer, so the bytes must be taken only after
			// this.
			outputStream.close();
			byte[] gzipData = compressedStream.toByteArray();
			multipart.buffer.write(gzipData);
			// The part's data ends with a line break, so the closing boundary starts a line.
			multipart.writeLine(null);
		} catch (Exception e) {
			// On a read or compression error the temp file is removed here, because the
			// try/finally that deletes it later is not reached.
			file.delete();
			throw new IllegalStateException(e);
		}

		// The final boundary ends with two dashes; marking the builder closed keeps it from being
		// written twice.
		if (!multipart.closed) {
			multipart.writeLine("--" + multipart.boundary + "--");
			multipart.closed = true;
		}

		byte[] uploadData = multipart.buffer.toByteArray();
		int uploadDataLen = uploadData.length;

		// 6) prepare request
		HttpClient client = sbli.apiRequest;
		Request request = new Request(client, Request.HttpMethod.POST, client.resolveUrl("/uploads"));
		String contentType = "multipart/form-data; boundary=" + multipart.boundary;
		if (request.params == null) {
			request.params = new LinkedHashMap<>();
		}
		request.params.put("Content-Type", contentType);
		Request.HttpMethod method = request.method;
		if (method == Request.HttpMethod.GET || method == Request.HttpMethod.DELETE) {
			throw new IllegalStateException("body not allowed for request method " + request.method);
		}
		request.body = uploadData;
		request.streamBody = false; // a byte array is neither a File nor an InputStream

		// 7) execute upload
		Response<JSONObject> response;
		// The finally block deletes the temp file whether the request returns or throws.
		try {
			response = request.execute();
		} finally {
			// 8) remove temp file
			boolean deleted = file.delete();
			if (!deleted) {
				Log.w("appdev-SvaWoUp", "file delete failed");
			}
		}

		String xRateLimitUsage = response.connection.getHeaderField("X-RateLimit-Usage");
		AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.StravaUpload, xRateLimitUsage);

		if (!response.isSuccess()) {
			result = sbli.buildHttpErrorResult(response);
			return result;
		}

		JSONObject json = response.data;
		json.toString();

		// The id names the upload job whose status is polled below; getLong throws JSONException
		// if it is missing.
		long uploadId = json.getLong("id");

		// 9) try to fetch (poll) status of upload job until done
		String status = "/uploads/" + uploadId;
		long started = System.currentTimeMillis();

		int pollDelaysMs_count = pollDelaysMs.length;
		for (int pollCnt = 0; pollCnt < pollDelaysMs_count; pollCnt++) {
			// Each wait is measured from started, so time spent on earlier requests is subtracted,
			// e.g. at pollCnt 1 with 8,000 ms already gone the sleep is 9,000 - 8,000 = 1,000 ms;
			// a zero or negative result polls at once.
			long delay = pollDelaysMs[pollCnt] + started - System.currentTimeMillis();
			if (delay > 0) {
				Thread.sleep(delay);
			}

			request = new Request(client, Request.HttpMethod.GET, client.resolveUrl(status));
			response = request.execute();

			// An HTTP error while polling ends the upload at once with an error result.
			if (!response.isSuccess()) {
				result = sbli.buildHttpErrorResult(response);
				return result;
			}

			sbli.pollResponse = response.data;
			sbli.pollResponse.toString();

			long activityId = sbli.pollResponse.optLong("activity_id", 0L);
			// A positive activity id means processing is done; the view intent for the new
			// activity is flagged as a new task so it can start from a non-activity context.
			if (activityId > 0) { // upload done
				result = new PluginResult();
				result.success = true;
				result.description = sbli.title;
				result.name = sbli.context.getString(
						R.string.upload_workout_to_platform_P1_succeeded,
						"Strava");

				// open activity in strava
				String url = String.format("https://www.strava.com/activities/%1$d", activityId);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				result.intent = intent;

				break;
			}

			String error = sbli.pollResponse.optString("error", null);
			// An error text ends polling with that text in the message; a missing or empty error
			// leaves the loop to poll again.
			if (v.isNotEmpty(error)) {
				Log.w("appdev-SvaWoUp", "upload processing failed; error=" + error);

				result = sbli.buildErrorResult(
						sbli.context.getString(
								R.string.upload_workout_to_platform_P1_failed_with_error_P2,
								"Strava",
								error));
				return result;
			}
		}

		// A null result after all polls means neither an activity id nor an error came back in
		// time.
		if (result == null) {
			result = sbli.buildErrorResult(
					sbli.context.getString(
							R.string.upload_workout_to_platform_P1_polling_timeout,
							"Strava"));
		} else if (result.success) {
			// 10) store upload info
			long activityId = sbli.pollResponse.getLong("activity_id");

			Workout wo1 = sbli.workoutStore.findById(workoutId, false);
			JSONObject xori = wo1.getOrCreateJson("strava");
			xori.put("activity_id", activityId);
			xori.put("created", System.currentTimeMillis() / 1000L);

			xori.toString();

			if (!sbli.workoutStore.updateExtra(wo1)) {
				Log.e("appdev-SvaWoUp", "updating workout failed; id=" + wo1.id);
			}

			WorkoutLoader.instance.cachedWorkout = null; // refresh

			// Within this method only a confirmed upload raises the app-rating launch count.
			AppRateHelper.incrementLaunchCount(sbli.context, 2);
		}

		return result;
	}

	/**
	 * Failure result whose name holds the message and whose description is the upload notification
	 * title.
	 */
	public final PluginResult buildErrorResult(String errorMessage) {
		PluginResult result = new PluginResult();
		result.name = errorMessage;
		result.success = false;
		result.description = title;
		return result;
	}

	/**
	 * Builds the message from a JSON error body: status and error joined by a space, or the body
	 * text when both are empty; a missing or non-JSON body gives a generic message.
	 */
	public final PluginResult buildHttpErrorResult(Response<JSONObject> response) {
		Log.e("appdev-SvaWoUp", "upload failed; errorBody=" + response.tag);

		String errorMessage = null;
		if (response.tag instanceof JSONObject) {
			JSONObject json = (JSONObject) response.tag;
			if (!v.isNotEmpty(json.optString("status"))
					&& !v.isNotEmpty(json.optString("error"))) { // neither status nor error: use the raw body
				String str = json.toString();
				errorMessage = v.truncate(str, 100);
			} else {
				errorMessage = json.optString("status") + " " + json.optString("error");
			}
		}
		if (errorMessage == null) {
			errorMessage = "no error details available";
		}

		String resultMessage = context.getString(R.string.upload_workout_to_platform_P1_failed_with_error_P2,
				"Strava", errorMessage);
		return buildErrorResult(resultMessage);
	}
}
