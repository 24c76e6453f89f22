package app.datepicker;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;

import app.data.ColorPreset;
import app.data.LinearScale;
import app.data.PaceUnit;
import app.data.PaceUnit2;
import app.data.UnitConverter;
import app.data.Units;
import app.data.WorkoutLevels;
import app.data.WorkoutSummary;
import app.export.TrackStats;
import app.workout.support.UnitsFormatter;
import app.workout.support.ZoneResourceIds;

import com.goebl.droidlib.view.BorderedTextView;
import com.goebl.droidlib.view.CircledTextView;
import com.goebl.myworkouts.MyWorkoutsApp;

import util.format.AppUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.myworkouts.R;

/**
 * Consolidates UI logic related to formatting of data values for a given {@link WorkoutSummary}.
 */
public class ValueFormatter {


    public boolean loading;
    public final Context context;
    public final UnitsFormatter settings;
    public final WorkoutLevels summaries;

    public final NumberFormat integerFormat;
    public final NumberFormat oneDecimalFormat;
    public final NumberFormat twoDecimalFormat;

    public final StringBuilder timeBuilder;
    public final String noDataText;
    public final RefreshListener listener;
    public final int[] textColors = new int[6];
    public final int[] borderColors = new int[6];
    public Map<String, ColorPreset> sensorReadings = new HashMap<>();

    /**
     * Requires non-null prefs. With a listener, sensor color presets are loaded on the shared
     * thread pool executor. Without one, nothing is loaded and sensorReadings stays empty.
     */
    public ValueFormatter(Context context, WorkoutSummary prefs, RefreshListener listener) {
        this.context = context;
        if (prefs == null) {
            throw new IllegalArgumentException("prefs=null!");
        }
        this.settings = new UnitsFormatter(prefs);
        this.listener = listener;

        summaries = MyWorkoutsApp.instance.getWorkoutLevels();

        // The "#,###" pattern applies only when the locale format is a DecimalFormat. Otherwise
        // the locale default is kept. With a DecimalFormat, 12345.6 becomes "12,346" (no decimals,
        // locale grouping separator).
        NumberFormat intFormat = NumberFormat.getInstance();
        if (intFormat instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat)intFormat;
            df.applyPattern("#,###");
        }
        integerFormat = intFormat;
        oneDecimalFormat = AppUtils.createDecimalFormat(1);
        twoDecimalFormat = AppUtils.createDecimalFormat(2);

        // One buffer, reused by every duration format call on this instance.
        timeBuilder = new StringBuilder(20);

        noDataText = context.getString(R.string.noSensorData);
        // Fills exactly six entries, so both zone color id arrays need at least six elements.
        for (int k = 0; k < textColors.length; k++) {
            textColors[k] = context.getResources().getColor(ZoneResourceIds.zoneColorAltIds[k]);
            borderColors[k] = context.getResources().getColor(ZoneResourceIds.zoneColorIds[k]);
        }

        if (listener != null) {
            loading = false;
            new SensorMapLoader(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    public String getPaceUnit() {
        return context.getString(settings.getPaceUnitResId());
    }

    public String getSpeedUnit() {
        return context.getString(settings.getSpeedUnitResId());
    }

    /**
     * Returns the label of the configured vertical speed unit; an unknown setting falls back to
     * meters per hour.
     */
    public String getVerticalSpeedUnit() {
        // A null or unknown name makes valueOf throw, which selects the fallback.
        String source = settings.settings.getUnitSpeedV();
        PaceUnit2 pu;
        try {
            pu = PaceUnit2.valueOf(source);
        } catch (Exception e) {
            pu = PaceUnit2.M_PER_HOUR;
        }
        // Cases follow the enum's ordinal order. A new constant without a case here throws
        // IllegalStateException.
        switch (pu.ordinal()) {
        case 0:
            return context.getString(R.string.unit_speed_v_m_per_hour);
        case 1:
            return context.getString(R.string.unit_speed_v_m_per_minute);
        case 2:
            return context.getString(R.string.unit_speed_v_feet_per_hour);
        case 3:
            return context.getString(R.string.unit_speed_v_feet_per_minute);
        default:
            throw new IllegalStateException();
        }
    }

    public String getTemperatureUnit() {
        return context.getString(settings.getTemperatureUnitResId());
    }

    /**
     * Binds one of the six zone labels to its color.
     *
     * @param zoneView the {@link CircledTextView} displaying the zone
     * @param position the current zone (0..5), or negative for "no data"
     */
    public void bindZoneView(View zoneView, int position) {
        // Other view types are ignored. A negative position shows the no-data text in the zone 0
        // colors. Positions must be below 6 and within the levels array.
        if (zoneView instanceof CircledTextView) {
            String zoneName;
            if (position < 0) {
                position = 0;
                zoneName = noDataText;
            }
            else {
                zoneName = summaries.levels[position].abbr;
            }
            CircledTextView ctv = (CircledTextView) zoneView;
            ctv.setTextColor(textColors[position]);
            ctv.setBorderColor(borderColors[position]);
            ctv.setText(zoneName);
        }
    }

    public String getCadenceUnit() {
        return context.getString(R.string.cad_unit);
    }

    public String getEnergyUnit() {
        return context.getString(settings.getEnergyUnitResId());
    }

    public String getHeartRateUnit() {
        return context.getString(R.string.hr_unit);
    }

    public String getPowerUnit() {
        return context.getString(UnitsFormatter.inclineUnitResId(settings.settings.getUnitAltitude()));
    }

    /*
     * sensor/device list helper routines
     */

    /**
     * Binds a sensor label to the colors of its preset.
     *
     * @param sensorView the {@link BorderedTextView} displaying the sensor
     * @param value the sensor name
     */
    public void bindSensorView(View sensorView, String value) {
        // Sensors without a preset, including null, get black text on a light grey border. A
        // preset's color index must be valid for both zone text arrays.
        ColorPreset ss = sensorReadings.get(value);
        int textRes, borderRes;
        if (ss == null) {
            textRes = R.color.black;
            borderRes = R.color.light_grey;
        }
        else {
            int position = ss.getColorIndex();
            textRes = ZoneResourceIds.zoneTextAltIds[position];
            borderRes = ZoneResourceIds.zoneTextIds[position];
        }
        if (sensorView instanceof BorderedTextView) {
            BorderedTextView bt = (BorderedTextView) sensorView;
            bt.setTextColor(context.getResources().getColor(textRes));
            bt.setBorderColor(context.getResources().getColor(borderRes));
            // Null and "___" show empty text but still get the colors chosen above.
            if (value == null || "___".equals(value)) {
                value = "";
            }
            bt.setText(value);
        }
    }

    /*
     * value helper routines
     */

    public String formatFloat(float value) {
        // Zero is still formatted; only negative values give the no-data text.
        return value >= 0 ? integerFormat.format(value) : noDataText;
    }

    /**
     * Formats the given distance, expected in meters.
     *
     * @param meters the meters to format
     * @return a two-element array: the converted value and its unit label
     */
    public String[] formatDistance(long meters) {
        // Zero or negative meters give the no-data text next to the configured unit label.
        if (meters <= 0) {
            return new String[]{noDataText, context.getString(settings.getDistanceUnitResId())};
        }
        String[] result;
        result = new String[2];

        UnitConverter uc;
        // The converter is chosen from the setting name by ordinal. An unlisted ordinal throws.
        switch (i.v.v.distanceUnit(settings.settings.getUnitDistance()).ordinal()) {
            case 0:
                uc = Units.identity;
                break;
            case 1:
                uc = Units.metersToKm;
                break;
            case 2:
                uc = Units.metersToMiles;
                break;
            default:
                throw new IllegalStateException();
        }

        double v = uc.convert(meters);
        // Two decimals when the parsed converter is the configured one. Otherwise, above 9999 the
        // meters are re-converted with the configured unit. For example, 12000 under the identity
        // converter exceeds 9999 and is re-converted. Up to 9999 the value is shown whole.
        if (uc == settings.getDistanceUnit()) {
            result[0] = twoDecimalFormat.format(v);
            result[1] = context.getString(settings.getDistanceUnitResId());
        }
        else if (v > 9999) {
            v = settings.getDistanceUnit().convert(meters);
            result[0] = twoDecimalFormat.format(v);
            result[1] = context.getString(UnitsFormatter.distanceUnitResIdForSetting(settings.settings.getUnitDistance()));
        }
        else {
            result[0] = integerFormat.format(v);
            result[1] = context.getString(settings.getDistanceUnitResId());
        }
        return result;
    }

    /*
     * duration
     */

    public String formatDuration(long millis, boolean new_ui) {
        // Zero or negative gives the no-data text. Division truncates, so 59999 ms is 59 s and 0
        // min.
        if (millis > 0) {
            long seconds = millis / 1000;
            long minutes = seconds / 60;
            // new_ui formats seconds, otherwise minutes. From 60 minutes on, the total minutes are
            // appended: 5400000 ms is 90 min and gets " (90)".
            String result = i.v.v.formatSeconds(timeBuilder, new_ui ? seconds : minutes);
            if (minutes >= 60) {
                result += " (" + minutes + ")";
            }
            return result;
        }
        else {
            return noDataText;
        }
    }

    /**
     * Formats the given value, converted to the configured energy unit and rounded.
     *
     * @param C the value to format
     * @return the formatted number, or the no-data text if the result is not positive
     */
    public String formatInt(int C) {
        // Rounds after conversion, so inputs that round to 0 or below give the no-data text.
        long j = Math.round(settings.getEnergyUnit().convert(C));
        if (j > 0) {
            return integerFormat.format(j);
        }
        else {
            return noDataText;
        }
    }

    /**
     * Formats the given value, converting it as requested, and showing one decimal place unless
     * the result is 100 or more.
     */
    public String formatConverted(double v, UnitConverter uc) {
        v = uc.convert(v);
        // NaN or negative results give the no-data text. Below 100 keeps one decimal: 99.44 gives
        // "99.4", 100.4 gives "100".
        if (Double.isNaN(v) || v < 0) {
            return noDataText;
        }
        NumberFormat fmt = Math.abs(v) < 100 ? oneDecimalFormat : integerFormat;
        return fmt.format(v);
    }

    /**
     * Formats the given value, with one decimal place below 100.
     */
    public String formatSmartFloat(float v) {
        // Zero is formatted; negative or NaN gives the no-data text.
        if (v < 0 || Float.isNaN(v)) {
            return noDataText;
        }
        NumberFormat fmt = Math.abs(v) < 100 ? oneDecimalFormat : integerFormat;
        return fmt.format(v);
    }

    /**
     * Formats the given scaled value with one decimal place.
     *
     * @param pace the raw value
     * @param scale the scale converting the raw value
     * @return the formatted number, or the no-data text for negative values
     */
    public String formatShortValue(short pace, LinearScale scale) {
        // Zero is formatted. The scale is applied only to non-negative raw values.
        return (pace >= 0) ? oneDecimalFormat.format(scale.toFloat(pace)) : noDataText;
    }

    /**
     * Formats the given value without decimals, or returns the no-data text if it is not positive.
     */
    public String formatPositiveFloat(float v) {
        // Zero and negative values both give the no-data text.
        return v > 0 ? integerFormat.format(v) : noDataText;
    }

    /**
     * Converted with the ascent unit and rounded. Only a null sample gives the no-data text;
     * negative values are formatted.
     */
    public String formatSampleValue(TrackStats sample) {
        if (sample != null) {
            int v = sample.getIncline();
            v = (int) Math.round(settings.getAscentUnit().convert(v));
            return integerFormat.format(v);
        }
        else {
            return noDataText;
        }
    }

    public String formatIntegerValue(Integer sample) {
        if (sample != null) {
            int v = sample.intValue();
            v = (int) Math.round(settings.getAscentUnit().convert(v));
            return integerFormat.format(v);
        }
        else {
            return noDataText;
        }
    }

    /**
     * Whole number only. NaN or negative gives the no-data text.
     */
    public String formatDouble(double v) {
        return Double.isNaN(v) || v < 0 ? noDataText : integerFormat.format(v);
    }

    public String formatConvertedNonNegative(double v, UnitConverter uc) {
        v = uc.convert(v);
        if (Double.isNaN(v) || v < 0) {
            return noDataText;
        }
        NumberFormat fmt = integerFormat;
        return fmt.format(v);
    }

    /**
     * Unlike the other converters, negative results are still formatted; only NaN gives the
     * no-data text.
     */
    public String formatConvertedValue(double v, UnitConverter uc) {
        v = uc.convert(v);
        if (Double.isNaN(v)) {
            return noDataText;
        }
        return integerFormat.format(v);
    }

    /**
     * Formats the given pace as a duration, converted per the configured pace unit; an unknown
     * setting falls back to minutes per km.
     *
     * @param pace the pace to convert
     * @return the formatted time
     */
    public String formatPace(double pace) {
        String source = settings.settings.getUnitPace();
        PaceUnit pu;
        try {
            pu = PaceUnit.valueOf(source);
        } catch (Exception e) {
            pu = PaceUnit.MIN_PER_KM;
        }
        UnitConverter uc;
        // Cases follow PaceUnit ordinal order. An unlisted ordinal throws.
        switch (pu.ordinal()) {
        case 0:
            uc = Units.pacePerKm;
            break;
        case 1:
            uc = Units.pacePerMile;
            break;
        default:
            throw new IllegalStateException();
        }
        pace = uc.convert(pace);
        if (Double.isNaN(pace)) {
            return noDataText;
        }
        // The converted seconds become milliseconds, and the cast drops fractions: 330.4 gives
        // 330400 ms, shown as 330 s. Non-positive results give the no-data text.
        return formatDurationMillis((long) (pace * 1000));
    }

    /**
     * Uses {@link DateUtils#getRelativeTimeSpanString(long, long, long, int)} to format the given
     * time relative to the current time, with abbreviated relative units.
     *
     * @param atTime the date/time to format
     * @return a formatted representation of the given date
     */
    public CharSequence formatRelativeTime(long atTime) {
        // Zero and negative times give the no-data text. The smallest unit shown is one minute.
        if (atTime > 0) {
            CharSequence relativeDate;
            relativeDate = DateUtils.getRelativeTimeSpanString(atTime, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            return relativeDate;
        }

        return noDataText;
    }

    /**
     * Formats the given milliseconds as a duration of rounded seconds; values that are not positive
     * give the no-data text.
     */
    public String formatDurationMillis(long millis) {
        if (millis > 0) {
            // Rounds to the nearest second: 1499 ms is 1 s, 1500 ms is 2 s.
            long seconds = Math.round(millis / 1000d);
            return i.v.v.formatSeconds(timeBuilder, seconds);
        }
        else {
            return noDataText;
        }
    }

    /**
     * Same as {@link #formatDurationMillis(long)}, but zero is formatted as well.
     */
    public String formatElapsed(long millis) {
        // Zero formats as a zero duration instead of the no-data text.
        if (millis >= 0) {
            long seconds = Math.round(millis / 1000d);
            return i.v.v.formatSeconds(timeBuilder, seconds);
        }
        else {
            return noDataText;
        }
    }

    /**
     * Negative values are formatted. Only NaN gives the no-data text.
     */
    public String formatWithThreshold(float v, float threshold) {
        if (Float.isNaN(v)) {
            return noDataText;
        }
        NumberFormat fmt = Math.abs(v) < threshold ? oneDecimalFormat : integerFormat;
        return fmt.format(v);
    }

    public String formatTenths(double v) {
        // Input is in tenths: 253 becomes 25.3. Negative values give the no-data text.
        v /= 10;
        return Double.isNaN(v) ? noDataText : formatSmartFloat((float) v);
    }

    public String formatSlope(double v) {
        v = settings.getVerticalSpeedUnit().convert(v);
        if (Double.isNaN(v)) {
            return noDataText;
        }
        // One decimal below 20 in either direction: 12.34 gives "12.3", 25.6 gives "26".
        return formatWithThreshold((float) v, 20f);
    }

    /*
     * threaded data loading
     */

    public static interface RefreshListener {
        /**
         * Passing a listener to the constructor is what starts the preset load.
         */
        void onRefresh();
    }
    
}
