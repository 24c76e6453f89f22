/*
 * Revokes the app's Strava access with one POST that carries the access token as a bearer header,
 * and turns the outcome into a PluginResult for display. On success the stored "authStateStrava"
 * preference is removed. On failure the message is built from the JSON error body when there is
 * one.
 */
package app.upload.strava;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.analytics.AnalyticsTracker;
import app.ant.plugin.PluginResult;
import app.http.HttpClient;
import app.http.Request;
import app.http.Response;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import org.json.JSONObject;
import org.myworkouts.R;

public class StravaDeauthorizer {

	public static PluginResult deauthorize(Context context, String accessToken) {
		String title = context.getString(R.string.ntf_title_deauthorize);
		HttpClient api = new HttpClient();
		api.setHeader("Authorization", "Bearer " + accessToken);

		// the address can be set through the app preference "stravaDeauthorizeUrl"
		Request request = new Request(api, Request.HttpMethod.POST,
				api.resolveUrl(MyWorkoutsApp.instance.getAppPreferences()
						.getString("stravaDeauthorizeUrl", "https://www.strava.com/oauth/deauthorize")));
		Response<JSONObject> response = request.execute();

		// Sent before the outcome is checked, so both success and failure are counted.
		AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.StravaDeauthorize);

		PluginResult result;
		if (!response.isSuccess()) {
			Log.e("appdev-SvaDeAu", "deauthorize failed; errorBody=" + response.tag);

			String errorMessage = null;
			// An error body that is missing or not JSON skips this block and ends with the generic
			// message below.
			if (response.tag instanceof JSONObject) {
				JSONObject json = (JSONObject) response.tag;
				if (!v.isNotEmpty(json.optString("status"))
						&& !v.isNotEmpty(json.optString("error"))) { // neither status nor error: use the raw body
					String str = json.toString();
					errorMessage = v.truncate(str, 100);
				} else {
					// Missing keys give empty strings from optString, e.g. status "Bad Request"
					// with no error gives "Bad Request " with a trailing space.
					errorMessage = json.optString("status") + " " + json.optString("error");
				}
			}
			if (errorMessage == null) {
				errorMessage = "no error details available";
			}

			String resultMessage = context.getString(R.string.deauthorize_from_platform_P1_failed_with_error_P2,
					"Strava", errorMessage);

			result = new PluginResult();
			result.name = resultMessage;
			result.success = false;
			result.description = title;
		} else {
			SharedPreferences prefs = MyWorkoutsApp.instance.getPreferences();
			// The key is removed rather than overwritten, so later reads fall back to whatever
			// default their callers pass.
			prefs.edit().remove("authStateStrava").apply();

			result = new PluginResult();
			result.success = true;
			result.description = title;
			result.name = context.getString(R.string.deauthorize_from_platform_P1_succeeded,
					"Strava");
		}

		return result;
	}
}
