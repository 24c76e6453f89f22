/*
 * Facts table layout whose rows come from the facts_row_2cols layout resource, reporting 2
 * columns; it has only the constructor used when inflating from XML.
 */
package com.goebl.myworkouts.view;

import android.content.Context;
import android.util.AttributeSet;

import app.datepicker.FactsTableLayout;

import org.myworkouts.R;

public class FactsRow2 extends FactsTableLayout {

    public FactsRow2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayout() {
        return R.layout.facts_row_2cols;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

}
