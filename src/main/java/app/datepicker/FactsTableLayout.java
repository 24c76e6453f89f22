package app.datepicker;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TableLayout;
import android.widget.TextView;

import org.myworkouts.R;

/**
 * {@link TableLayout} subclass for workout metrics, each with a label and a value.
 */
public abstract class FactsTableLayout extends TableLayout {

    /**
     * The label and value view ids, in column order.
     */
    public static final int[] LABEL_IDS = {R.id.tvLabel0, R.id.tvLabel1, R.id.tvLabel2, R.id.tvLabel3,
        R.id.tvLabel4, R.id.tvLabel5 };
    /**
     * Only six ids per row, so getColumnCount must not return more than 6.
     */
    public static final int[] VALUE_IDS = { R.id.tvValue0, R.id.tvValue1, R.id.tvValue2, R.id.tvValue3, R.id.tvValue4, R.id.tvValue5 };

    public final TextView[] labelViews, valueViews;
    public ForegroundColorSpan valueColorSpan;
    public RelativeSizeSpan valueSizeSpan;

    public FactsTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getLayout and getColumnCount run inside this constructor, before any subclass field is
        // initialized. They must not rely on such fields.
        setStretchAllColumns(true);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayout(), this, true);

        int columnCount = getColumnCount();
        labelViews = new TextView[columnCount];
        valueViews = new TextView[columnCount];

        // The inflated layout must contain a label and a value id for every column. Otherwise the
        // view stays null.
        for (int k = 0; k < columnCount; k++) {
            labelViews[k] = findViewById(LABEL_IDS[k]);
            valueViews[k] = findViewById(VALUE_IDS[k]);
        }

        valueColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.muted_text_grey));
        valueSizeSpan = new RelativeSizeSpan(0.50f);
    }

    /**
     * Provide the layout to inflate.
     * @return the layout to use
     */
    public abstract int getLayout();

    public abstract int getColumnCount();

    /**
     * Adjusts the size of the value label to shrink it, if the string to be set is very long.
     */
    public final void applyValueStyle(TextView valueLabel, int stringLength) {
        // Two-column tables allow up to 10 characters before the smaller style, others up to 7.
        boolean needsSmaller = stringLength > (getColumnCount() == 2 ? 10 : 7);
        int id = needsSmaller
                ? R.style.facts_value_smaller
                : R.style.facts_value;
        // setTextAppearance(int) exists only from API 23 (M). Older versions need the Context
        // overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            valueLabel.setTextAppearance(getContext(), id);
        }
        else {
            valueLabel.setTextAppearance(id);
        }
    }

    public void setLabelRes(int position, int stringId) {
        labelViews[position].setText(stringId);
    }

    public void setValueText(int position, CharSequence text) {
        TextView vl = valueViews[position];
        applyValueStyle(vl, text.length());
        vl.setText(text);
    }

    /**
     * Sets the value per the given position, with the unit shown smaller and muted.
     *
     * @param position the value position (0..5)
     * @param value the (primary) value
     * @param unit the unit
     * @see #setValueText
     */
    public void setValueWithUnit(int position, CharSequence value, CharSequence unit) {
        // Unit characters count half. Value "12.34" with unit "km" gives 500 + 100 = 600, so 6
        // characters.
        int length = value.length() * 100 + unit.length() * 50;
        int charCount = length / 100;

        TextView vl = valueViews[position];
        applyValueStyle(vl, charCount);

        String s = value + " " + unit;
        int valueLength = value.length();
        int end = s.length();
        SpannableString ss = new SpannableString(s);
        // Both spans start after the value, so the space and the unit are drawn half size and
        // muted. The same span objects are reused on every call.
        ss.setSpan(valueSizeSpan, valueLength, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueColorSpan, valueLength, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        vl.setText(ss);
    }
    
}
