/*
 * Measures total and available bytes of an activity's storage directories on a background thread
 * and returns them as a FileSizeResult. The activity is held weakly; if it has been collected or
 * is finishing or destroyed, the result comes back all zeros. Each directory is checked for null
 * and stat-ed in its own try, so a missing directory or a failed StatFs leaves only its own two
 * fields at 0 while the others are still filled.
 */
package app.device;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.StatFs;

import app.util.StringUtils;
import i.v.v;

import java.lang.ref.WeakReference;

public class StorageSizeTask extends AsyncTask<Void, Void, FileSizeResult> {

    public final WeakReference<Activity> activityRef;

    public StorageSizeTask(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected FileSizeResult doInBackground(Void... params) {

        FileSizeResult result = new FileSizeResult();

        Activity activity = this.activityRef.get();
        // Reading the reference once into a local keeps the activity reachable for the rest of the
        // run once this check passes.
        if (activity != null && !DeviceInfo.isActivityDead(activity)) {
            StorageDirs storageDirs = v.storageDirs(activity);

            // internal
            if (null != storageDirs.internalPrivate) {
                try {
                    String path = storageDirs.internalPrivate.getPath();
                    StatFs stat = new StatFs(path);
                    result.internalAvailableBytes = stat.getAvailableBytes();
                    result.internalTotalBytes = stat.getTotalBytes();
                } catch (Exception e) {
                    StringUtils.logWarnException("internalPath stat failed e=", e, "mwo-FileU");
                }
            }

            // external (private)
            if (null != storageDirs.externalPrivate) {
                try {
                    String path = storageDirs.externalPrivate.getPath();
                    StatFs stat = new StatFs(path);
                    result.externalAvailableBytes = stat.getAvailableBytes();
                    result.externalTotalBytes = stat.getTotalBytes();
                } catch (Exception e) {
                    StringUtils.logWarnException("externalPath stat failed e=", e, "mwo-FileU");
                }
            }

            // external (public)
            if (null != storageDirs.externalPublic) {
                try {
                    String path = storageDirs.externalPublic.getPath();
                    StatFs stat = new StatFs(path);
                    result.externalPublicAvailableBytes = stat.getAvailableBytes();
                    result.externalPublicTotalBytes = stat.getTotalBytes();
                } catch (Exception e) {
                    StringUtils.logWarnException("externalPublicPath stat failed e=", e, "mwo-FileU");
                }
            }
        }
        return result;
    }
}
