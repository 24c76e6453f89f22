/*
 * Lists workout types from the provider through a CursorLoader and returns the chosen row's item
 * URI. onCreate starts loader 0 and builds the adapter with no cursor; onLoadFinished swaps the
 * loaded cursor in and onLoaderReset swaps in null. setViewValue binds each row itself: the
 * abbreviation colored by the type's color index, the name and the favorite icon.
 */
package com.goebl.myworkouts.types;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.ui.base.BaseListActivity;
import app.data.ColorPreset;
import app.provider.WorkoutProvider;
import app.workout.support.ZoneResourceIds;

import com.goebl.droidlib.view.BorderedTextView;

import i.v.v;

import org.myworkouts.R;

/**
 * Displays existing workout types to choose one item of the list.
 */
public class QuasaLixListDialog extends BaseListActivity
        implements LoaderManager.LoaderCallbacks, SimpleCursorAdapter.ViewBinder {

    public SimpleCursorAdapter cursorAdapter;

    @Override public void onListItemClick(ListView lv, View v, int position, long id) {
        Intent data = new Intent();
        // The id is the row id the cursor adapter reports for the tapped row, appended to the
        // provider's item base URI.
        Uri uri = ContentUris.withAppendedId(WorkoutProvider.WoTypes.contentUriSlash, id);
        data.putExtra("vnd.android.cursor.item/vnd.org.myworkouts.provider.wo_type", uri);
        // When embedded in a parent activity, the result is set on the parent so it reaches the
        // caller.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    public void swapCursor(Cursor cursor) {
        cursorAdapter.swapCursor(cursor);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean isBound = false;
        // Parses the whole row for every bound view, so each of the three mapped columns reads the
        // row again.
        ColorPreset color = v.workoutTypeFromRow(cursor);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // The cast requires the layout's abbreviation view to be a BorderedTextView; text
            // color and border come from the paired zone tables at the same index.
            if (view.getId() == R.id.wo_type_abbr) {
                BorderedTextView abbrView = (BorderedTextView) textView;
                textView.setTextColor(getResources().getColor(ZoneResourceIds.zoneTextAltIds[color.getColorIndex()]));
                abbrView.setBorderColor(getResources().getColor(ZoneResourceIds.zoneTextIds[color.getColorIndex()]));
                textView.setText(color.abbr);
                isBound = true;
            } else if (view.getId() == R.id.wo_type_name) {
                textView.setText(color.name);
                isBound = true;
            }
        }
        // Checked outside the TextView branch because the favorite column is bound to an
        // ImageView.
        if (view.getId() == R.id.fav_icon && view instanceof ImageView) {
            int resId = color.favorite ? R.drawable.ic_favorite : R.drawable.ic_no_favorite;
            ((ImageView)view).setImageResource(resId);
            isBound = true;
        }
        // Returning false leaves the view to SimpleCursorAdapter's default binding.
        return isBound;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wo_types_list);
        ensureListView();
        listView.setDividerHeight(2 /*pixel*/);
        // Columns and view ids pair by index: abbr to the abbreviation view, name to the name
        // view, favorite to the icon.
        String[] from = {"abbr", "name", "favorite"};
        int[] to = {R.id.wo_type_abbr, R.id.wo_type_name, R.id.fav_icon};

        LoaderManager.getInstance(this).initLoader(0, null, this);

        // Starts without a cursor; rows appear once onLoadFinished swaps one in.
        cursorAdapter = new SimpleCursorAdapter(
                this, R.layout.wo_types_item, null, from, to, 0);

        cursorAdapter.setViewBinder(this);
        // adapter and listView are inherited fields; assigning and attaching the adapter happen
        // together under the activity's lock.
        synchronized (this) {
            ensureListView();
            adapter = cursorAdapter;
            listView.setAdapter(cursorAdapter);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        swapCursor((Cursor) cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // No selection, arguments or sort order, so all rows come back in the provider's default
        // order.
        return new CursorLoader(
                this,
                WorkoutProvider.WoTypes.contentUri,
                WorkoutProvider.WoTypes.projection,
                null,
                null,
                null);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        cursorAdapter.swapCursor(null);
    }

}
