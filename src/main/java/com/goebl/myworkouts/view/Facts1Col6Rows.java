/*
 * Facts table layout that inflates the facts_row_1col_6rows layout resource and reports 6 columns
 * to FactsTableLayout; it has only the XML inflation constructor.
 */
package com.goebl.myworkouts.view;

import android.content.Context;
import android.util.AttributeSet;

import app.datepicker.FactsTableLayout;

import org.myworkouts.R;

public class Facts1Col6Rows extends FactsTableLayout {

    public Facts1Col6Rows(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayout() {
        return R.layout.facts_row_1col_6rows;
    }

    @Override
    public int getColumnCount() {
        return 6;
    }

}
