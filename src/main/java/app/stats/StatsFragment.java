/*
 * Shows workout statistics in a WebView page loaded from the app assets, and feeds the page one
 * JSON document built off the UI thread. Each onResume enables JavaScript, registers the bridge as
 * "androidData", loads the page and starts a StatsJsonTask. The task reads workouts, workout
 * levels and workout types through the content provider. Back on the UI thread, it hands the
 * result to the bridge only if the fragment is still resumed. The page calls back through the
 * bridge to hide the spinner or to close the screen, and a failed WebView inflation shows a
 * fallback layout and skips every WebView step.
 */
package app.stats;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import app.data.ColorPreset;
import app.data.ViewMode;
import app.data.Workout;
import app.data.WorkoutJson;
import app.device.DeviceInfo;
import app.provider.WorkoutProvider.WoTypes;
import app.provider.WorkoutProvider.Workouts;
import app.web.bridge.WebBridge;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.myworkouts.R;

public class StatsFragment extends Fragment {

    /**
     * Null until onViewCreated runs after a successful inflation, and stays null on the fallback
     * layout, which is why onDestroyView checks it.
     */
    public WebView webView;
    /**
     * Set only by onCreateView; onViewCreated and onResume return early when it is true, so
     * webView is never touched on the fallback layout.
     */
    public boolean inflateFailed = false;
    /**
     * True between onResume and onPause; onPostExecute reads it on the UI thread to drop a result
     * that arrives while the fragment is paused.
     */
    public boolean visible = false;

    /**
     * Exposed to page JavaScript, but the page can call only the methods annotated with
     * JavascriptInterface.
     */
    public final WebBridge bridge = new WebBridge() {

        @Override
        @JavascriptInterface
        public void loaded() {
            // Bridge calls from JavaScript arrive on a WebView thread rather than the main thread,
            // so the view change is posted to the UI thread; a detached fragment has no activity
            // and the call is ignored.
            Activity activity = getActivity();
            if (null == activity) {
                return;
            }
            activity.runOnUiThread(this::hideProgressSpinner);
        }

        // Not annotated, so the page cannot call it directly and it runs only through loaded; it
        // returns quietly when the fragment has no view.
        public void hideProgressSpinner() {
            try {
                View layoutRoot = getView();
                if (null == layoutRoot) {
                    return;
                }
                // INVISIBLE rather than GONE, so the spinner keeps its layout space.
                layoutRoot.findViewById(R.id.progressBar_Spinner).setVisibility(View.INVISIBLE);
            } catch (NullPointerException ex) {
                // A spinner that is missing from the current layout ends up here and is only
                // logged.
                Log.w("app-StatsWeb", "NPE", ex);
            }
        }

        @Override
        @JavascriptInterface
        public void closeWebView() {
            Activity activity = getActivity();
            if (null != activity) {
                // The activity is read again inside the runnable because the fragment may detach
                // between posting and running.
                activity.runOnUiThread(() -> {
                    ComponentActivity act = getActivity();
                    if (null != act) {
                        act.onBackPressed();
                    }
                });
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.webview, container, false);
        } catch (Exception ex) {
            inflateFailed = true;
            MyWorkoutsApp.instance.reportError(ex);
            // The fallback layout holds no WebView, so no later WebView setup may run against it.
            return inflater.inflate(R.layout.fragment_info_fallback, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (inflateFailed) {
            return;
        }
        webView = view.findViewById(R.id.webView);
        v.logConsoleMessages(webView, "app-StatsWeb");

        // The client watches finished page loads for the close marker in the URL.
        webView.setWebViewClient(new StatsWebViewClient(this));
    }


    @Override
    public void onDestroyView() {
        if (null != webView) {
            // The WebView belongs to the view hierarchy being torn down, so it is released here; a
            // new one is inflated if the view is created again.
            webView.setWebChromeClient(null);
            webView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Cleared before the superclass call, so a task that finishes during the pause finds it
        // false.
        visible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (inflateFailed) {
            return;
        }
        // Set only after the inflateFailed check, so a fallback screen never accepts task results.
        visible = true;

        bridge.setIsoLangCode(getString(R.string.isoLangCode));
        final WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled and the interface is registered before loadUrl,
        // so the page can reach androidData as soon as it starts.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(bridge, "androidData");

        // Reloaded on every resume, so returning to the screen rebuilds the page.
        webView.loadUrl("file:///android_asset/www/stats-ng/index.html");

        // A new task starts on every resume, so the page gets freshly read data each time.
        new StatsJsonTask().execute();
    }

    /**
     * Reads data out of data-object provider and sends it to JS-frontend.
     * - All data is packed into a huge JSON objects
     */
    public class StatsJsonTask extends AsyncTask<Void, Void, String> {

        /**
         * Builds a JSON member from a quoted key and a raw value. The key is not escaped, so it
         * must contain no quote or backslash, and json must already be valid JSON. Capacity is the
         * key length plus the json length plus 3, for two quotes and the colon: "workouts" with
         * "[]" gives 8 + 3 + 2 = 13 characters.
         */
        public final String jsonPair(String key, String json) {
            StringBuilder b = new StringBuilder(key.length() + 3 + json.length())
                    .append('"').append(key).append("\":").append(json);
            return b.toString();
        }

        @Override
        @SuppressWarnings({"TryFinallyCanBeTryWithResources", "CaughtExceptionImmediatelyRethrown"})
        public String doInBackground(Void... voids) {

            // Result shape: {"workouts":[...],"workoutLevels":{...},"quasaLix":[...]}. Each
            // section falls back to an empty or default value, so the page always receives
            // parseable JSON.
            final StringBuilder builder = new StringBuilder(10000).append('{');

            // !!! pass FULL !!! workout-set
            {
                final Activity activity = getActivity();
                // Stays "[]" when the activity is gone, the query returns null or reading fails.
                String workoutsJson = "[]";
                if (activity != null && !DeviceInfo.isActivityDead(activity)) {
                    // Reads only rows that are not deleted and have a level above zero, oldest
                    // exec_date first, so the page receives the workouts in chronological order.
                    Cursor cursor = activity.getContentResolver().query(
                            Workouts.contentUri,
                            Workouts.fullProjection,
                            "deleted = 0  AND level > 0",
                            null,
                            "exec_date ASC"
                    );
                    if (cursor != null) {
                        final StringBuilder jsonArray = new StringBuilder(25000).append("[");
                        try {
                            String json;
                            Workout w;
                            boolean first = true;
                            while (cursor.moveToNext()) {
                                w = v.workoutFromRow(cursor, ViewMode.STATS);
                                json = WorkoutJson.workoutToJsonString(w, WorkoutJson.WorkoutFormat.STATS);
                                // Workouts that produce no JSON are left out, and the first flag
                                // is untouched so the commas stay correct.
                                if (json == null) {
                                    continue;
                                }
                                // A comma goes only before the second and later entries; the
                                // newline after each entry is plain JSON whitespace.
                                if (!first) {
                                    jsonArray.append(',');
                                }
                                jsonArray.append(json);
                                jsonArray.append('\n');
                                first = false;
                            }
                            jsonArray.append("]");
                            // Assigned only after the closing bracket, so an exception in the loop
                            // discards the partial array and keeps "[]".
                            workoutsJson = jsonArray.toString();
                        } catch (Exception ex) {
                            Log.w("app-StatsWeb", "unable to read workouts; e=" + ex);
                            // return non-error-JSON!
                        } finally {
                            try {
                                // Closed in finally so the cursor is released even when a
                                // conversion throws.
                                cursor.close();
                            } catch (Exception ex) {
                                // ignored
                            }
                        }
                    }
                }
                builder.append(jsonPair("workouts", workoutsJson)).append(',');
            }

            // !!! WorkoutLevels !!!
            {
                String levelsJson;
                try {
                    levelsJson = MyWorkoutsApp.instance.getWorkoutLevels().toJson().get("data").toString();
                } catch (Exception ex) {
                    Log.e("app-StatsWeb", "get workoutLevels failed: " + ex);
                    // Default when the levels cannot be read: no levels and a heart-rate range of
                    // 70 to 160.
                    levelsJson = "{\"levels\":[],\"hrMin\":70,\"hrMax\":160}";
                }
                builder.append(jsonPair("workoutLevels", levelsJson)).append(',');
            }

            // !!! workout-types !!!
            {
                String typesJson = "[]";
                try {
                    // read from DB
                    final Activity act = getActivity();
                    // Any failure in this block, including one from a type's toJson, leaves
                    // typesJson at "[]".
                    if (null != act && !DeviceInfo.isActivityDead(act)) {
                        List<ColorPreset> typeList;

                        Cursor c = null;
                        try {
                            c = act.getContentResolver().query(
                                    WoTypes.contentUri,
                                    WoTypes.projection, null, null, null);

                            if (c == null) {
                                // A null cursor gives an empty list, which serializes to "[]".
                                typeList = Collections.emptyList();
                            } else {
                                typeList = new ArrayList<>(50);
                                while (c.moveToNext()) {
                                    typeList.add(v.workoutTypeFromRow(c));
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }

                        // serialize to JSON
                        final JSONArray jsonArray = new JSONArray();
                        for (ColorPreset type : typeList) {
                            jsonArray.put(type.toJson());
                        }
                        typesJson = jsonArray.toString();
                    }
                } catch (Exception ex) {
                    Log.e("app-StatsWeb", "get quasaLix failed: " + ex);
                }
                // The last member has no trailing comma before the closing brace.
                builder.append(jsonPair("quasaLix", typesJson));
            }


            // end main object
            builder.append('}');

            return builder.toString();
        }

        @Override
        public void onPostExecute(String json) {
            // A result that arrives while paused is dropped; the next onResume starts a new task
            // anyway.
            if (!visible) {
                return;
            }
            Activity act = getActivity();
            if (!DeviceInfo.isActivityDead(act)) {
                bridge.setJson(json);
            }
        }
    }

}
