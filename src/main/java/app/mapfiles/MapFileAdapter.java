package app.mapfiles;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.maps.catalog.MapDirectory;
import app.maps.catalog.MapFileEntry;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.myworkouts.R;

/**
 * Adapter to display one map directory, can go up one level,
 * open subdirs, and choose map files.
 */
public class MapFileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
    /** Adapter sources supported. */
    public enum SourceMode { DOWNLOAD, LOCAL_EDIT, LOCAL_CHOOSE }

    /** Callbacks for entry selections. */
    public interface OnEntryClickListener {
        /** Notify that an item was selected. */
        void onEntrySelected(LayerSpec item);
    }

    /** Row types. */
    public static final int rowLayouts[] = new int[] {
            R.layout.mapsfile_browse_row_up,
            R.layout.mapsfile_browse_row_dir,
            R.layout.mapsfile_browse_row_file
    };

    /** Context. */
    public final Context context;

    /** Inflater. */
    public final LayoutInflater inflater;

    /** List entries. */
    public List<LayerSpec> entries = Collections.emptyList();

    /** Listener for item presses. */
    public OnEntryClickListener listener;

    /** Input filter mode. */
    public SourceMode mode;


    /**
     * The adapter registers itself as the list's click listener here, but it does not set itself
     * as the list's adapter; the caller must do that.
     */
    public MapFileAdapter(ListView listView)
    {
        super();
        // ctor
        this.context = listView.getContext();
        this.inflater = LayoutInflater.from(context);
        listView.setOnItemClickListener(this);
    }


    /** Gets the entry. */
    public LayerSpec getEntry(int i_index) {
        // Throws IndexOutOfBoundsException for a position outside the current listing.
        return entries.get(i_index);
    }


    /**
     * Always resets the mode to DOWNLOAD and replaces the entry list. A null directory leaves an
     * empty listing. The order is the up row first, then subdirectories, then files.
     */
    public void setListing(MapDirectory i_dir)
    {
        // set the new listing

        mode = SourceMode.DOWNLOAD;

        entries = new ArrayList<LayerSpec>();

        if (i_dir != null)
        {
            // add the "parent directory" item
            if (i_dir.parent != null) {
                // Kind 0 marks the up row. It holds the parent, so clicking it lists the parent
                // directory.
                entries.add(new LayerSpec(i_dir.parent, 0));
            }

            // add all sub dirs
            if (i_dir.subDirs != null) {
                for (MapDirectory d : i_dir.subDirs) {
                    entries.add(new LayerSpec(d));
                }
            }

            // add all entries in this dir
            if (i_dir.files != null) {
                for (MapFileEntry f : i_dir.files) {
                    entries.add(new LayerSpec(f));
                }
            }
        }

        notifyDataSetChanged();
    }


    @Override
    public int getCount()
    {
        // num entries

        return entries.size();
    }


    /**
     * IDs are positions, so they are not stable across setListing calls.
     */
    @Override
    public long getItemId(int i_position)
    {
        // item ID is item position

        return i_position;
    }


    @Override
    public Object getItem(int i_position)
    {
        // get item

        return entries.get(i_position);
    }


    @Override
    public int getViewTypeCount()
    {
        // three types: up, directory, and map

        return rowLayouts.length;
    }


    /**
     * The kind is used directly as the view type, so it must stay within 0 to rowLayouts.length -
     * 1. Otherwise row recycling breaks.
     */
    @Override
    public int getItemViewType(int i_position)
    {
        // return the item as "type"

        return entries.get(i_position).kind;
    }


    @Override
    public View getView(int i_position, View i_convertView, ViewGroup i_parent)
    {
        // get row layout for this position
        final LayerSpec e = entries.get(i_position);

        // A recycled view always comes from the same view type, so it already has the layout for
        // this kind.
        View v = i_convertView;

        switch (e.kind)
        {
            case 0:
                // "UP" directory
                if (v == null)
                {
                    // create new
                    v = inflater.inflate(rowLayouts[e.kind], i_parent, false);
                }

                // set items
                final MapDirectory dUP = e.item;
                ((TextView) v.findViewById(R.id.text1)).setText(context.getString(R.string.up_to_directory, dUP.directory.getName()));
                break;

            case 1:
                // DIRECTORY
                if (v == null)
                {
                    // create new
                    v = inflater.inflate(rowLayouts[e.kind], i_parent, false);
                }

                // set items
                final MapDirectory dDIR = e.item;
                ((TextView) v.findViewById(R.id.text1)).setText(dDIR.directory.getName());

                ((TextView) v.findViewById(R.id.text2)).setText(context.getString(R.string.map_count_and_size, dDIR.countFiles(), Formatter.formatShortFileSize(context, dDIR.totalSize())));
                break;

            case 2:
                // MapsForge MAP file
                if (v == null)
                {
                    // create new
                    v = inflater.inflate(rowLayouts[e.kind], i_parent, false);

                }

                // Text3 is hidden in chooser mode and shown otherwise, on every bind, so
                // recycled rows follow the current mode.
                (v.findViewById(R.id.text3)).setVisibility(mode == MapFileAdapter.SourceMode.LOCAL_CHOOSE ? View.GONE : View.VISIBLE);

                // get element
                final MapFileEntry fEntry = e.info;

                // name
                ((TextView) v.findViewById(R.id.text1)).setText(fEntry.name);

                // set destination path
                String destDir;
                // Builds a label from the parent path. For example, "/maps/europe/germany" loses
                // everything up to and including "/maps/" to become "europe/germany", then "europe, germany".
                if (mode == SourceMode.DOWNLOAD)
                {
                    // download mode: sub-dir
                    final String parentPath = e.info.getFile().getParentFile().getAbsolutePath();
                    final int mapsIdx = parentPath.indexOf("/maps/");
                    destDir = (mapsIdx >= 0 ? parentPath.substring(mapsIdx + "/maps/".length()) : parentPath).replace("/", ", ");
                }
                else
                {
                    // editor/chooser: [STORAGE_TYPE]/relPath/
                    final StorageEntry sE = (StorageEntry) fEntry;
                    // Outside DOWNLOAD mode every file entry must be a StorageEntry, or this cast
                    // throws. The result reads like "[label]/relPath".
                    destDir = StringUtils.newBuilder("[").append(i.v.v.storageTypeLabel(context, sE.dirType))
                            .append("]/").append(sE.relativePath).toString();
                }
                ((TextView) v.findViewById(R.id.text2)).setText(destDir);

                if (mode != SourceMode.LOCAL_CHOOSE)
                {
                    // set date and size
                    ((TextView) v.findViewById(R.id.text3)).setText(DateUtils.formatDateTime(context, fEntry.timestamp, (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE)) + ", " + Formatter.formatShortFileSize(context, fEntry.size));
                }

                break;
        }

        return v;
    }


    @Override
    public void onItemClick(AdapterView<?> i_parent, View i_view, int i_position, long i_id)
    {
        // get item
        LayerSpec entry = this.entries.get(i_position);

        // Up and directory rows navigate by replacing this adapter's listing in place. The
        // listener is still notified for every kind, after the navigation.
        if (entry.kind != 2) {
            // set new listing
            setListing(entry.item);
        }

        // notify listener
        if (listener != null) listener.onEntrySelected(entry);
    }
}
