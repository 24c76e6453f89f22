/*
 * Shows workout statistics as a grid of five rows (count, duration, energy, distance and ascent,
 * in the order the value switch uses) against four or five columns, and colours each cell by a
 * zone derived from a ratio value. A TrendTracker held in a public field supplies per-column
 * components and items. updateTable loads the persisted state, has the tracker recalculate for the
 * selected column, then refreshes the values and header styling. columnMap translates each visible
 * column into a tracker and title index, so one layout can put index 4 first or leave it out. The
 * toggle button cycles absolute, normalized and percentage output. The chosen mode and column are
 * read lazily from the activity's private preferences and written back in onPause only when they
 * differ from what was loaded.
 */
package com.goebl.myworkouts.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.device.DeviceInfo;
import app.data.UnitConverter;
import app.data.WorkoutPrefs;
import app.model.load.ScaleMode;
import app.model.load.StatComponent;
import app.model.load.StatItem;
import app.model.load.TrendTracker;
import app.workout.support.UnitsFormatter;
import app.workout.support.ZoneColors;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import org.myworkouts.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class StatisticsOverviewFragment extends Fragment {

    /**
     * Preference keys are prefixed with the simple class name, giving for example
     * "StatisticsOverviewFragment.OUTPUT_TYPE".
     */
    public static final String OUTPUT_TYPE_KEY = StatisticsOverviewFragment.class.getSimpleName() + ".OUTPUT_TYPE";
    public static final String SELECTED_COLUMN_KEY = StatisticsOverviewFragment.class.getSimpleName() + ".SELECTED_COLUMN";
    public static final int[] HEADER_IDS = new int[]{
            R.id.header0, R.id.header1, R.id.header2, R.id.header3, R.id.header4,
    };
    /**
     * Indexed as [row][visible column]; the row index is the value type t used by updateValues and
     * isSensorEnabled, so row order must match that switch.
     */
    public static final int[][] VALUE_IDS = new int[][]{
            new int[]{R.id.tvValue1_0, R.id.tvValue1_1, R.id.tvValue1_2, R.id.tvValue1_3, R.id.tvValue1_4},
            new int[]{R.id.tvValue2_0, R.id.tvValue2_1, R.id.tvValue2_2, R.id.tvValue2_3, R.id.tvValue2_4},
            new int[]{R.id.tvValue3_0, R.id.tvValue3_1, R.id.tvValue3_2, R.id.tvValue3_3, R.id.tvValue3_4},
            new int[]{R.id.tvValue4_0, R.id.tvValue4_1, R.id.tvValue4_2, R.id.tvValue4_3, R.id.tvValue4_4},
            new int[]{R.id.tvValue5_0, R.id.tvValue5_1, R.id.tvValue5_2, R.id.tvValue5_3, R.id.tvValue5_4},
    };
    /**
     * Each map turns a visible column index into an index into trendTracker.components, the item
     * arrays and HEADER_TITLES; for example, with this map visible column 0 shows index 4.
     */
    public static final int[] COLUMN_MAP_SENSORS = new int[]{4, 0, 1, 2};
    public static final int[] COLUMN_MAP_PLAIN = new int[]{0, 1, 2, 3};
    /**
     * Used whenever the layout has a fifth header; it shows index 4 first and then indices 0 to 3.
     */
    public static final int[] COLUMN_MAP_FIVE = new int[]{4, 0, 1, 2, 3};
    public static final int[] HEADER_TITLES = new int[]{
            R.string.stats_overview_header_7days,
            R.string.stats_overview_header_30days,
            R.string.stats_overview_header_1year,
            R.string.stats_overview_header_all,
            R.string.stats_overview_header_goal,
    };

    public WorkoutPrefs prefs;
    public UnitsFormatter unitsFormatter;
    public UnitConverter distanceUnit, ascentUnit, energyUnit;
    public ZoneColors zoneColors;

    public Button toggleButton;

    /**
     * Scale mode and column as last loaded from preferences; onPause compares against them so it
     * writes only when the user changed something.
     */
    public ScaleMode savedScaleMode;
    public int savedColumn;

    public final NumberFormat intFormat = NumberFormat.getInstance();
    public final NumberFormat decimalFormat = NumberFormat.getInstance();
    public final NumberFormat smallPercentFormat = NumberFormat.getInstance();
    public final NumberFormat percentFormat = NumberFormat.getInstance();

    public TrendTracker trendTracker;
    public ScaleMode scaleMode = null;

    /**
     * -1 means "not yet loaded"; loadState treats any negative value as a signal to read the
     * stored column.
     */
    public int selectedColumn = -1;
    public int[] columnMap;
    public int columnCount;

    /**
     * NumberFormat.getInstance may return a non-DecimalFormat for some locales, so the patterns
     * are applied only when the cast is possible; grouping and decimal separators still follow the
     * default locale.
     */
    public StatisticsOverviewFragment() {
        if (intFormat instanceof DecimalFormat) {
            ((DecimalFormat) intFormat).applyPattern("#,###");
        }
        // One fraction digit at most, so 3.14 prints as "3.1" and 4.0 prints as "4".
        if (decimalFormat instanceof DecimalFormat) {
            ((DecimalFormat) decimalFormat).applyPattern("#,###.#");
        }
        // The % suffix multiplies by 100, so a ratio of 0.5 prints as "50%" and 1.25 as "125%".
        if (smallPercentFormat instanceof DecimalFormat) {
            ((DecimalFormat) smallPercentFormat).applyPattern("#,###%");
        }
        if (percentFormat instanceof DecimalFormat) {
            ((DecimalFormat) percentFormat).applyPattern("#,###%");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Preferences and units are read here because onViewCreated and updateValues depend on
        // prefs and the unit converters, and the fragment lifecycle runs onCreateView before
        // onViewCreated.
        prefs = MyWorkoutsApp.instance.createSettings();

        unitsFormatter = new UnitsFormatter(prefs);
        distanceUnit = unitsFormatter.getDistanceUnit();
        ascentUnit = unitsFormatter.getAscentUnit();
        energyUnit = unitsFormatter.getEnergyUnit();

        return inflater.inflate(R.layout.fragment_statistics_overview, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        zoneColors = new ZoneColors(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Whether a fifth column exists is decided only by the inflated layout, not by
        // preferences.
        boolean extraColumn = view.findViewById(R.id.header4) != null;

        // columnCount must be set before updateToggleLabel below, because loadState throws
        // IllegalStateException while it is still zero.
        columnCount = extraColumn ? 5 : 4;

        TextView energyUnitTextView = view.findViewById(R.id.tvLabel3);
        energyUnitTextView.setText(unitsFormatter.getEnergyUnitResId());

        // Without the extra column, goals switch the visible columns to start at index 4 and drop
        // index 3.
        columnMap = extraColumn ? COLUMN_MAP_FIVE : (prefs.goalEnabled ? COLUMN_MAP_SENSORS : COLUMN_MAP_PLAIN);

        // The button must be assigned before updateToggleLabel, which writes its text.
        toggleButton = view.findViewById(R.id.toggleOutputType);
        toggleButton.setOnClickListener(this.clickListener);

        updateToggleLabel();

        for (int i = 0; i < columnCount; i++) {
            view.findViewById(HEADER_IDS[i]).setOnClickListener(this.clickListener);
        }
        // Value cells absent from the layout are skipped, so a layout may leave some cells out.
        for (int i = 0; i < 5; i++) { // for 5 rows
            for (int j = 0; j < columnCount; j++) {
                View viewAt = view.findViewById(VALUE_IDS[i][j]);
                if (viewAt != null) {
                    viewAt.setOnClickListener(this.clickListener);
                }
            }
        }
    }

    /**
     * Every cell in a column selects that column just as its header does; the toggle only
     * re-renders values, because the scaled items come from the tracker's existing calculation and
     * need no recalculation.
     */
    public final View.OnClickListener clickListener = v -> {

        int id = v.getId();
        switch (id) {
            case R.id.toggleOutputType:
                toggleScaleMode();
                updateToggleLabel();
                updateValues();
                break;
            case R.id.header0:
            case R.id.tvValue1_0:
            case R.id.tvValue2_0:
            case R.id.tvValue3_0:
            case R.id.tvValue4_0:
            case R.id.tvValue5_0:
                // selectedColumn is a visible column index; it is passed through columnMap only
                // when handed to the tracker.
                selectedColumn = 0;
                updateTable();
                break;
            case R.id.header1:
            case R.id.tvValue1_1:
            case R.id.tvValue2_1:
            case R.id.tvValue3_1:
            case R.id.tvValue4_1:
            case R.id.tvValue5_1:
                selectedColumn = 1;
                updateTable();
                break;
            case R.id.header2:
            case R.id.tvValue1_2:
            case R.id.tvValue2_2:
            case R.id.tvValue3_2:
            case R.id.tvValue4_2:
            case R.id.tvValue5_2:
                selectedColumn = 2;
                updateTable();
                break;
            case R.id.header3:
            case R.id.tvValue1_3:
            case R.id.tvValue2_3:
            case R.id.tvValue3_3:
            case R.id.tvValue4_3:
            case R.id.tvValue5_3:
                selectedColumn = 3;
                updateTable();
                break;

            case R.id.header4:
            case R.id.tvValue1_4:
            case R.id.tvValue2_4:
            case R.id.tvValue3_4:
            case R.id.tvValue4_4:
            case R.id.tvValue5_4:
                selectedColumn = 4;
                updateTable();
                break;
        }
    };

    public final void updateTable() {

        Activity activity = getActivity();
        // Returning early keeps the tracker and views untouched while the fragment is detached or
        // its activity is finishing.
        if (activity == null || DeviceInfo.isActivityDead(activity)) {
            return;
        }

        if (trendTracker == null) {
            return;
        }

        loadState();

        // Requires selectedColumn within 0..columnCount-1, which loadState guarantees by clamping.
        int mapColumn = columnMap[selectedColumn];
        trendTracker.recalculate(mapColumn);

        updateValues();

        final View view = getView();
        if (view == null) {
            Log.w("workouts-SOF", "no view");
            return;
        }

        final Resources.Theme theme = activity.getTheme();
        int colorActive = ResourcesCompat.getColor(getResources(), R.color.colorAccent, theme);
        int colorInactive = ResourcesCompat.getColor(getResources(), R.color.muted_text_grey, theme);

        // Only the selected visible column gets the accent colour, and header text is re-set each
        // time because the mapped title can differ from the layout's default text.
        for (int c = 0; c < columnCount; c++) {
            TextView textView = view.findViewById(HEADER_IDS[c]);
            if (textView != null) {
                textView.setTextColor(c == selectedColumn ? colorActive : colorInactive);

                // Label depends on the mapped column
                int mappedColumn = columnMap[c];
                int headerId = HEADER_TITLES[mappedColumn];
                textView.setText(headerId);
            }
        }
    }

    public final void loadState() {

        // Runs once: after both values are set, later calls are no-ops and return immediately.
        if (this.selectedColumn < 0 || scaleMode == null) {
            if (columnCount == 0) {
                throw new IllegalStateException();
            }

            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);

                // Missing or unrecognised stored names fall back to ABSOLUTE, so a renamed enum
                // constant cannot break loading.
                String scaleModeStr = preferences.getString(OUTPUT_TYPE_KEY, ScaleMode.ABSOLUTE.name());
                try {
                    scaleMode = ScaleMode.valueOf(scaleModeStr);
                } catch (Exception e) {
                    scaleMode = ScaleMode.ABSOLUTE;
                }
                savedScaleMode = scaleMode;

                // The default column is 1; stored values are clamped into 0..columnCount-1, so a 4
                // saved in a five-column layout becomes 3 in a four-column one.
                selectedColumn = preferences.getInt(SELECTED_COLUMN_KEY, 1);
                if (selectedColumn < 0) {
                    selectedColumn = 0;
                }
                if (selectedColumn >= columnCount) {
                    selectedColumn = columnCount - 1;
                }
                savedColumn = selectedColumn;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both keys are written together whenever either value changed since loading.
        if (savedScaleMode != scaleMode || selectedColumn != savedColumn) {

            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(OUTPUT_TYPE_KEY, scaleMode.name());
                editor.putInt(SELECTED_COLUMN_KEY, selectedColumn);
                editor.apply();
            }
        }
    }

    /**
     * Maps a row index to the goal flag for that row; any other index is logged and treated as
     * disabled.
     */
    public final boolean isSensorEnabled(int type) {
        switch (type) {
            case 0: // count
                return prefs.goalEnabledCount;
            case 1: // duration
                return prefs.goalEnabledDuration;
            case 2: // energy
                return prefs.goalEnabledCalories;
            case 3: // distance
                return prefs.goalEnabledDistance;
            case 4: // ascent
                return prefs.goalEnabledIncline;
        }

        Log.e("workouts-SOF", "pC-" + type);
        return false;
    }

    public final void updateValues() {

        if (trendTracker == null || !trendTracker.computed) {
            return;
        }

        // In percentage mode each cell shows component.valueAt(type), formatted as a percent; item
        // fields are not used.
        if (scaleMode == ScaleMode.PERCENTAGE) {

            for (int col = 0; col < columnCount; col++) {

                int mapColumn = columnMap[col];
                StatComponent component = trendTracker.components[mapColumn];

                for (int type = 0; type < VALUE_IDS.length; type++) {

                    double value;
                    // A cell is hidden as "no data" only when goals are on, this row's goal flag
                    // is off, and either the selected column or this column maps to index 4.
                    if ((!prefs.goalEnabled || isSensorEnabled(type)) || (columnMap[selectedColumn] != 4 && mapColumn != 4)) {
                        value = component.valueAt(type);
                        // Negative ratios and ratios of 100 or more (10,000% and above) are shown
                        // as the infinity sign.
                        if (value < 0 || value >= 100) {
                            setValueCell(type, col, "∞", value);
                        } else if (value < 10) {
                            setValueCell(type, col, smallPercentFormat.format(value), value);
                        } else {
                            setValueCell(type, col, percentFormat.format(value), value);
                        }
                    } else {
                        setValueCell(type, col, getString(R.string.noSensorData), Double.NaN);
                    }
                }
            }

        } else {
            // ABSOLUTE reads raw buckets, while NORMALIZED reads the tracker's scaled items; both
            // are indexed by mapped column.
            final StatItem[] items = scaleMode == ScaleMode.ABSOLUTE ? trendTracker.buckets : trendTracker.scaledItems;

            for (int c = 0; c < columnCount; c++) {

                int mapColumn = columnMap[c];
                StatComponent component = trendTracker.components[mapColumn];
                StatItem item = items[mapColumn];

                for (int t = 0; t < VALUE_IDS.length; t++) {

                    String valueString;
                    // Text comes from the item fields while the cell colour comes from this
                    // component value, so the two can differ.
                    double value = component.valueAt(t);

                    // For rows whose goal flag is off, an item whose type is 4 is blanked
                    // entirely; otherwise the text stays, but a NaN value gives the no-data colour
                    // while the selected column maps to index 4.
                    if (prefs.goalEnabled && !isSensorEnabled(t)) {
                        if (item.type == 4) {
                            setValueCell(t, c, getString(R.string.noSensorData), Double.NaN);
                            continue;
                        } else if (columnMap[selectedColumn] == 4) {
                            value = Double.NaN;
                        }
                    }

                    switch (t) {
                        case 1: // duration
                            final long msec = item.du;
                            long hours = msec / 3600000L;
                            // From 100 hours upward only whole hours are shown, rounded up only
                            // when more than 30 minutes remain: 100 h 34 min gives 101, while
                            // exactly 100 h 30 min stays 100.
                            if (hours >= 100) {
                                // round to the nearest hour
                                if (msec - 3600000L * hours > 1800000L) {
                                    hours++;
                                }
                                valueString = String.valueOf(hours); // hours only, no minutes
                            } else {
                                valueString = v.formatHoursMinutes(msec);
                            }
                            break;

                        case 3: // distance
                            double dVal = distanceUnit.convert(item.distanceSum);
                            valueString = intFormat.format(Math.round(dVal));
                            break;

                        case 4: // ascent
                            double sVal = ascentUnit.convert(item.ascentSum);
                            valueString = intFormat.format(Math.round(sVal));
                            break;

                        case 2: // energy
                            double eVal = energyUnit.convert(item.calories);
                            // For example, 12,400 converted units at item type 2 or higher show as
                            // "12'", because 12.4 rounds to 12.
                            if (item.type >= 2 && scaleMode == ScaleMode.ABSOLUTE) {
                                // shown in thousands with an apostrophe suffix
                                valueString = intFormat.format(Math.round(eVal / 1000)) + '\'';
                            } else {
                                valueString = intFormat.format(Math.round(eVal));
                            }
                            break;

                        case 0: // count
                            // Normalized counts can be fractional, so they keep one decimal place,
                            // such as 2.5.
                            if (scaleMode == ScaleMode.ABSOLUTE) {
                                valueString = intFormat.format(item.count);
                            } else {
                                valueString = decimalFormat.format(item.count);
                            }
                            break;

                        default:
                            Log.e("workouts-SOF", "pC-" + t);
                            valueString = "Err";
                            break;
                    }

                    setValueCell(t, c, valueString, value);
                }
            }
        }

        // The table is invalidated so that changed cell backgrounds are redrawn together.
        final View view = getView();
        if (view != null) {
            View table = view.findViewById(R.id.table0);
            if (table != null) {
                table.invalidate();
            }
        }
    }

    public final void toggleScaleMode() {
        // Loading first guarantees scaleMode is not null before the switch when an activity is
        // present; the cycle is absolute, then normalized, then percentage, then back to absolute.
        loadState();

        switch (scaleMode) {
            case ABSOLUTE:
                scaleMode = ScaleMode.NORMALIZED;
                break;
            case NORMALIZED:
                scaleMode = ScaleMode.PERCENTAGE;
                break;
            case PERCENTAGE:
                scaleMode = ScaleMode.ABSOLUTE;
                break;
        }
    }

    public final void setValueCell(int t, int c, String str, double value) {
        final View view = getView();
        if (view != null) {
            final TextView tvValue = view.findViewById(VALUE_IDS[t][c]);
            if (tvValue != null) {
                tvValue.setText(str);
                int zone;
                // NaN selects the index equal to the zone count, so the colour arrays need one
                // entry past the last ratio zone; otherwise the zone index is computed from the
                // value.
                if (Double.isNaN(value)) {
                    // no data available
                    zone = this.zoneColors.getZoneCount();
                } else {
                    zone = v.ratioZone(value);
                }
                tvValue.setBackgroundColor(this.zoneColors.zoneColors[zone]);
                tvValue.setTextColor(this.zoneColors.zoneTextColors[zone]);
            }
        }
    }

    /**
     * Also triggers the initial loadState from onViewCreated; an unmatched mode leaves the button
     * text unchanged.
     */
    public final void updateToggleLabel() {
        loadState();

        int resId;
        switch (scaleMode) {
            case ABSOLUTE:
                resId = R.string.statistic_overview_output_absolute;
                break;
            case NORMALIZED:
                resId = R.string.statistic_overview_output_normalized;
                break;
            case PERCENTAGE:
                resId = R.string.statistic_overview_output_percentage;
                break;
            default:
                resId = 0;
                break;
        }

        if (resId != 0) {
            toggleButton.setText(resId);
        }
    }

}
