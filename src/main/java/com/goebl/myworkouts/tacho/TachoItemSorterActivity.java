/*
 * Hosts a sorter fragment built from the comma-separated "geoTachoItems" extra, and when the user
 * leaves by back or the home button it joins the fragment's current item list back into one
 * comma-separated string and returns it as the result. The fragment reference comes from
 * createFragment or, failing that, a tag lookup; if neither finds it, the activity finishes
 * without setting a result.
 */
package com.goebl.myworkouts.tacho;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.ui.base.SingleFragmentActivity;
import app.tacho.TachoSorterFragment;

import i.v.v;

import java.util.List;

/**
 * Allows users to sort tacho items.
 */
public class TachoItemSorterActivity extends SingleFragmentActivity {

    /**
     * Assigned only in createFragment; when it is still null, setResultAndFinish looks the
     * fragment up by its tag instead.
     */
    public TachoSorterFragment fgmt;

    @Override
    public Fragment createFragment() {
        String geoTachoItems = getIntent().getStringExtra("geoTachoItems");
        return fgmt = TachoSorterFragment.newInstance(geoTachoItems);
    }

    public final void setResultAndFinish() {
        Intent data = new Intent();
        String  items = null;
        if (fgmt == null) {
            fgmt = (TachoSorterFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        }
        // No setResult here, so the caller receives the platform default RESULT_CANCELED.
        if (fgmt == null) {
            Log.w("goebl-TISA", "setResultAndFinish fail: fgmt 0");
        } else {
            List<String> itemsList = fgmt.items;
            // A null list becomes an empty array, which leads to the empty string and then to the
            // default list below.
            String[] itemsArray = itemsList == null ? new String[] {} : itemsList.toArray(new String[] {});
            if (itemsArray == null || itemsArray.length == 0) {
                items = "";
            } else if (itemsArray.length == 1) {
                items = itemsArray[0];
            } else {
                // Joins with commas, e.g. ["hrm", "speed"] gives "hrm,speed"; the single-item case
                // above skips the builder.
                StringBuilder buf = new StringBuilder();
                boolean first = true;
                for (String item : itemsArray) {
                    if (!first) {
                        buf.append(",");
                    }
                    else {
                        first = false;
                    }
                    buf.append(item);
                }
                items = buf.toString();
            }
            // If the joined text counts as empty for v.isEmpty, the fixed default list is returned
            // instead.
            if (v.isEmpty(items)) {
                items = "hrm,speed,distance,tour_time,speed_v,slope";   // default
            }
            data.putExtra("geoTachoItems", items);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override public void onBackPressed() {
        setResultAndFinish();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            setResultAndFinish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
