package app.mapfiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;

import app.device.DeviceInfo;
import app.http.HttpClient;
import app.http.Request;
import app.http.Response;
import app.maps.catalog.MapDirectory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.myworkouts.R;

/**
 * Downloads a list of MapsFile JSON files and returns their parsed objects.
 */
public class CatalogDownloadTask extends AsyncTask<String, Void, List<MapDirectory>>
{
    /**
     * Reference to the host activity.
     */
    public final WeakReference<Activity> activityRef;

    /**
     * Progress dialog.
     */
    public final ProgressDialog progressDialog;

    /**
     * Flag to stop processing.
     */
    public volatile boolean running = true;


    /**
     * Constructor.
     *
     * @param i_activity         Activity.
     * @param i_cancelableDialog Show a cancellable progress dialog?
     */
    public CatalogDownloadTask(Activity i_activity, boolean i_cancelableDialog)
    {
        super();
        // ctor

        activityRef = new WeakReference<Activity>(i_activity);

        // A dialog is created only when one is requested. Otherwise it stays null, and every use
        // checks for null.
        if (i_cancelableDialog)
        {
            // show progress dialog
            progressDialog = new ProgressDialog(i_activity);

            // cancellable
            progressDialog.setCancelable(true);

            // cancel the task when the dialog is cancelled
            progressDialog.setOnCancelListener(dialog -> cancel(true));
        }
        else {
            progressDialog = null;
        }
    }


    @Override
    public List<MapDirectory> doInBackground(String... i_url)
    {
        // worker

        // allocate storage
        final List<MapDirectory> directories = new ArrayList<MapDirectory>();

        // tag the network traffic of this thread
        final int TRAFFIC = 0xf00d;
        // The tag applies to sockets opened on this worker thread. Both exit paths clear it again.
        TrafficStats.setThreadStatsTag(TRAFFIC);

        final HttpClient hc;
        hc = new HttpClient();
        hc.defaultFollowRedirects = true;

        // download all requested URLs
        for (String url : i_url)
        {
            // is this task running?
            if (!running) break;

            // Any failure aborts the whole batch. Results parsed so far are discarded and null is
            // returned.
            try
            {
                // get response
                final Request req =
                        new Request(hc, Request.HttpMethod.GET, hc.resolveUrl(url));
                // Timeouts are in milliseconds: 15 s to connect and 20 s to read.
                req.connectTimeout = 15000;
                req.readTimeout = 20000;
                req.followRedirects = true;
                req.maxRetries = 2;
                req.retryBackoff = true;
                req.failOnError = true;
                final Response r    = req.execute();
                // The body must be a JSON object. Any other body fails the cast and therefore the
                // whole batch.
                final JSONObject jo = (JSONObject) r.data;

                // skip the result if cancelled meanwhile
                if (running)
                {
                    // add parsed object
                    directories.add(MapDirectory.fromJson(jo, new File("/"), null));
                }
            }
            catch (Exception e)
            {
                // log
                Log.e("mapsapp-MFDD", "error downloading or parsing "+url);

                // error, fail
                TrafficStats.clearThreadStatsTag();
                // Null signals failure to onPostExecute. It is distinct from the empty list
                // returned when no URL was processed.
                return null;
            }
        }

        // untag the thread
        TrafficStats.clearThreadStatsTag();

        // success
        return directories;
    }


    @Override
    public void onPreExecute()
    {
        // show progress dialog

        final Activity a = activityRef.get();

        // If the activity is gone or dead, the dialog is never shown.
        if (a==null || DeviceInfo.isActivityDead(a)) return;

        // preset dialog and show
        if (progressDialog != null)
        {
            progressDialog.show();
            progressDialog.setMessage(a.getString(R.string.maps_file_msg_downloading_catalog));
        }
    }


    /**
     * Clears the flag that the worker checks before each URL and before keeping each result.
     */
    @Override
    public void onCancelled()
    {
        // stop doBackground()

        running = false;
    }
}
