/*
 * Shows a grid with one cell per zone color, each labelled with its two-digit number, and returns
 * the tapped cell's position in the "idx" extra. Labels are built once when the class loads, sized
 * from the zone resource table, and the adapter indexes the same tables by position, so label,
 * background and text color stay aligned.
 */
package com.goebl.myworkouts.types;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import app.workout.support.ZoneResourceIds;

import org.myworkouts.R;

/**
 * String.format below runs without an explicit locale, so the lint warning is suppressed.
 */
@SuppressLint("DefaultLocale")
public class ChooseColorActivity extends Activity implements AdapterView.OnItemClickListener {

    /*
     * Labels "01", "02", ... one per color.
     */
    public static final String[] labels = new String[ZoneResourceIds.zoneTextIds.length];

    static {
        // Position i gets label i + 1 padded to two digits, e.g. 0 gives "01" and 9 gives "10".
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = String.format("%02d", i + 1);
        }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.color_grid);
        GridView grid = (GridView) findViewById(R.id.color_grid);
        grid.setAdapter(new ColorAdapter(this));
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Intent data = new Intent();
        data.putExtra("idx", pos);
        // When the activity is embedded in a parent, the result has to go to the parent to reach
        // the original caller.
        if (getParent() == null) {
            setResult(RESULT_OK, data);
        } else {
            getParent().setResult(RESULT_OK, data);
        }
        finish();
    }

    public static class ColorAdapter extends ArrayAdapter<String> {
        public final Context context;

        public ColorAdapter(Context context) {
            super(context,
                  android.R.layout.simple_list_item_1,
                  android.R.id.text1,
                  labels);
            this.context = context;
        }

        /**
         * Reuses convertView when given; the label, background and text color all come from
         * parallel tables at the same position, so position must stay below labels.length.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            TextView textview = (TextView) rowView.findViewById(android.R.id.text1);
            textview.setGravity(Gravity.CENTER);
            textview.setText(labels[position]);
            textview.setBackgroundResource(ZoneResourceIds.zoneTextIds[position]);
            textview.setTextColor(context.getResources().getColor(ZoneResourceIds.zoneTextAltIds[position]));
            return rowView;
        }
    }

}
