package app.mapfiles;

import android.app.Activity;

import app.device.DeviceInfo;
import app.maps.catalog.MapDirectory;
import i.v.v;

import java.util.List;

import org.myworkouts.R;

/**
 * Downloads the map catalog JSON file and shows it in the fragment's list.
 */
public class MapCatalogTask extends CatalogDownloadTask
{
    public final MapsFileFragment fragment;


    public MapCatalogTask(MapsFileFragment fragment, Activity i_activity, boolean i_cancelableDialog)
    {
        super(i_activity, i_cancelableDialog);
        // ctor

        this.fragment = fragment;
    }


    @Override
    public void onPostExecute(List<MapDirectory> i_jo)
    {
        // retrieve UI activity
        final Activity a = activityRef.get();
        // If the activity is gone or dead, the results are neither cached nor shown.
        if (a==null || DeviceInfo.isActivityDead(a)) return;

        // dismiss progress dialog
        if (progressDialog != null) v.dismissDialog(progressDialog, activityRef.get());

        // Null means the download failed. Success refreshes the static cache and its timestamp,
        // which lets the fragment skip refetching for an hour.
        if (i_jo != null)
        {
            // last fetch time and catalog data
            MapsFileFragment.lastFetchTime = System.currentTimeMillis();
            MapsFileFragment.cachedEntries=i_jo;

            // populate maps
            fragment.populateList(i_jo);
        }
        else
        {
            // fail

            // show error message
            fragment.setEmptyText(fragment.getString(R.string.maps_file_download_error_downloading_list));

            // clear map list
            MapsFileFragment.clearList(fragment, null);
        }
    }
}
