/*
 * Reads the sync account name off the main thread and, back on the UI thread, shows it in the
 * navigation header of the main activity, hiding the label when there is no name. The result is
 * stored on the activity's pendingLoad before any view lookup, so it is kept even when the
 * activity is dead or a view is missing.
 */
package app.base;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.sync.SyncPrefs;
import app.device.DeviceInfo;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.activities.MainActivity;

import i.v.v;

import org.myworkouts.R;

/**
 * Loads the sync account name and shows it in the navigation header.
 */
public class AccountNameLoadTask extends AsyncTask<Void, Void, String> {

    public final MainActivity activity;

    public AccountNameLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public String doInBackground(Void[] args) {
        String accountName = new SyncPrefs(MyWorkoutsApp.instance.getAppPreferences(), MyWorkoutsApp.instance.getPreferences()).accountName;
        // Null, empty or whitespace-only names all become "", e.g. "  " yields ""; any other name
        // is returned untrimmed, so onPostExecute never gets null from here.
        return (accountName == null || accountName.trim().length() == 0) ? "" : accountName;
    }

    @Override
    public void onPostExecute(String accountName) {
        activity.pendingLoad = accountName;
        if(!DeviceInfo.isActivityDead(activity)) {
            View viewRoot = activity.findViewById(R.id.nav_view);
            if (viewRoot == null) {
                Log.e("goebl-Main", "NF1");
                return;
            }
            viewRoot = viewRoot.findViewById(R.id.navHeaderMain);
            if (viewRoot == null) {
                Log.e("goebl-Main", "NF2");
                return;
            }
            TextView textView = viewRoot.findViewById(R.id.tvAccountName);
            if (textView == null) {
                Log.e("goebl-Main", "NF3");
                return;
            }
            if (v.isEmpty(accountName))
                textView.setVisibility(View.INVISIBLE);
            else
                textView.setText(accountName);
        } // if !DeviceInfo.isActivityDead()
    }
}
