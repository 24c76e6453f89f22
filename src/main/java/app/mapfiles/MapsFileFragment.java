package app.mapfiles;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import app.maps.catalog.MapDirectory;
import app.maps.catalog.MapFileEntry;

import com.goebl.droidlib.mapsforge.MapsFileDownloadOptionsActivity;
import com.goebl.myworkouts.MyWorkoutsApp;

import androidx.fragment.app.ListFragment;

import java.util.List;

import org.json.JSONException;

/**
 * List of maps in the maps-a JSON file, allowing download.
 */
public class MapsFileFragment extends ListFragment
{
    /** Last fetch time */
    public static long lastFetchTime;

    /** MapsForge map file catalog. */
    public static List<MapDirectory> cachedEntries;

    /** Downloader task. */
    public CatalogDownloadTask catalogTask;

    /** Entry listener. */
    public final MapFileAdapter.OnEntryClickListener entryListener = (val) -> {
        // Only file rows (kind 2) open download options. Up and directory rows are handled by the
        // adapter's own navigation.
        if (val.kind == 2) {
            // file, open download options
            final MapFileEntry fileEntry = val.info;
            fileEntry.getFile().getAbsolutePath();
            openDownloadOptions(fileEntry);
        }
    };


    /**
     * Empty ctor.
     */
    public MapsFileFragment()
    {
        super();
        // ctor
    }

    
    public final void openDownloadOptions(MapFileEntry e) {
        // string version of JSON
        String json;

        try {
            // The entry travels in the intent as a JSON string. If serialization fails, nothing is
            // started.
            json = e.toJson().toString();
        }
        catch (JSONException ee)
        {
            Log.e("mapsapp-MFDF", "mFM tJ e="+ee);
            return;
        }

        // START JSON receiver

        Intent i = new Intent(this.getContext(), MapsFileDownloadOptionsActivity.class);
        i.putExtra("PARAM_DOWNLOAD_FILE_JSON", json);

        this.startActivity(i);
    }


    /**
     * Empties the list by assigning the null-adapter.
     *
     * @param md ignored.
     */
    public static void clearList(final MapsFileFragment i_this, List<MapFileEntry> md)
    {
        // empty list
        i_this.populateList(null);
    }


    /**
     * Populates the list with the first catalog directory.
     * <p/>
     *
     * @param i_list List of maps or null for none.
     */
    public final void populateList(List<MapDirectory> i_list)
    {
        // clear list
        getListView();

        // A new adapter is built on every call. Its constructor makes it the list's click
        // listener.
        final MapFileAdapter mfa = new MapFileAdapter(this.getListView());
        setListAdapter(mfa);
        // Only the first catalog directory is shown. Sorting acts on the same object held in the
        // static cache.
        if (i_list==null || i_list.size()==0) {
            mfa.setListing(null);
        } else {
            MapDirectory root = i_list.get(0);
            root.sort();
            mfa.setListing(root);
        }
        // The listener is attached after setListing, which never calls it.
        mfa.listener = entryListener;
    }


    @Override
    public void onListItemClick(ListView l, View v, int pos, long id)
    {
        // nothing to do
    }


    @Override
    public void onDetach()
    {
        // destroy task

        // call superclass
        super.onDetach();

        if (catalogTask!=null) catalogTask.cancel(true);
    }


    @Override
    public void onStart()
    {
        // fragment shown

        // call superclass
        super.onStart();

        // The catalog is refetched when there is no cache or it is at least 60*60*1000 = 3,600,000
        // ms (one hour) old. The cache is static, so all instances share it.
        if (cachedEntries == null || lastFetchTime <= System.currentTimeMillis() - 60*60*1000)
        {
            // start download
            catalogTask = new MapCatalogTask(this, this.getActivity(), true);
            // the catalog's address can be set through the app preference "mapsCatalogUrl"
            catalogTask.execute(new String[]{MyWorkoutsApp.instance.getAppPreferences()
                    .getString("mapsCatalogUrl", "https://maps.example/maps-a/mapsforgemaps.json")});
        } else {
            populateList(cachedEntries);
        }
    }


    @Override
    public void onStop()
    {
        // call superclass
        super.onStop();
    }
}
