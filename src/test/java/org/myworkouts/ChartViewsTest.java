/*
 * Renders the workout chart and fact views off-screen at fixed sizes and checks their geometry,
 * colours and labels. It also checks the value formatter's unit conversions and the tab/pager
 * binding. The render helper measures and lays out a view exactly, then draws it onto a recording
 * canvas. That canvas stores each filled rectangle, filled circle and string as an Op carrying the
 * paint's colour and text alignment. Tests pick ops by kind, suffix, alignment or exact text and
 * compare them with positions recomputed from the inputs. Some views read the shared recorder's
 * live session, which is cleared after each test.
 */
package org.myworkouts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.data.HistogramData;
import app.data.HrZone;
import app.data.SampleHistogram;
import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.TemperatureData;
import app.data.TimeRange;
import app.data.Timeline;
import app.data.WorkoutInit;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.data.ZoneBounds;
import app.datepicker.TabLayoutHelper;
import app.datepicker.ValueFormatter;
import app.workout.support.ZoneColors;
import app.workout.support.ZoneResourceIds;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.view.BarHistogramView;
import com.goebl.myworkouts.view.FactsRow3;
import com.goebl.myworkouts.view.FrequencyHistogramView;
import com.goebl.myworkouts.view.LevelTextView;
import com.goebl.myworkouts.view.ZoneStatisticView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The chart and fact views as the workout screens show them: each is drawn onto a canvas that
 * records what lands on the screen (bars, labels, markers and their colours).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text metrics: labels are placed and left out by their size
public class ChartViewsTest {

    /**
     * Eight bounds that split values into zones 0 to 8, and a value on a bound counts to the upper
     * zone. For example 150 is above 110 through 140 and equal to 150, so it is zone 5, as the bar
     * test checks for its seventh bucket.
     */
    private static final int[] HR_BOUNDS = {110, 120, 130, 140, 150, 160, 170, 180};

    private final MyWorkoutsApp app = (MyWorkoutsApp) RuntimeEnvironment.getApplication();
    /**
     * Wraps the application in the app theme, which the views need to resolve their themed
     * attributes.
     */
    private final Context context = new ContextThemeWrapper(app, R.style.AppTheme);

    @After
    public void endSession() {
        // The live temperature test publishes a session on the shared recorder; clearing it keeps
        // later tests from drawing that data.
        WorkoutRecorder.instance.session = null;
    }

    // --- histograms ---

    @Test
    public void storedHeartRateHistogramDrawsMinMaxBarsOnItsValueAndTimeAxes() {
        // ten minutes in one-minute buckets, as a stored workout's heart-rate series holds them
        short[] avgs = {100, 105, 115, 125, 135, 145, 150, 155, 160, 100};
        HistogramData series = new HistogramData();
        // One-minute buckets; with a count of 600000 ms this gives the ten buckets that match the
        // ten averages.
        series.bucketSize = 60000;
        series.setBounds(HR_BOUNDS);
        series.startOffset = 100;
        series.counts = new long[]{600000};
        HistogramData.Bin bin = series.binAt(0);
        bin.avgs = avgs;
        // Each bar spans a bucket's min to max, here 5 below and 5 above its average, so the
        // lowest value is 95 and the highest 165.
        bin.mins = new short[avgs.length];
        bin.maxs = new short[avgs.length];
        for (int i = 0; i < avgs.length; i++) {
            bin.mins[i] = (short) (avgs[i] - 5);
            bin.maxs[i] = (short) (avgs[i] + 5);
        }
        Timeline laps = new Timeline(1);
        // A single ten-minute range, the same length as the series.
        laps.append(new TimeRange(1_600_000_000_000L, 1_600_000_600_000L));

        BarHistogramView view = new BarHistogramView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.sensorType, "HRM").build());
        view.workoutSource = series;            // as HistogramFragment binds a stored series
        view.sampleSet = laps;
        Recorder screen = render(view, 400, 300);

        // lowest 95, highest 165: the axis runs from 2 below to 12% of the range (8) above
        float axisMin = 93, axisMax = 173, perUnit = 300 / (axisMax - axisMin);
        // The value labels take labelMaxWidth on the left, and the ten buckets share the rest of
        // the 400 px.
        float left = view.labelMaxWidth, bucketWidth = (400 - left) / 10;
        int[] zoneColors = new ZoneColors(context).zoneColors;
        List<Op> bars = screen.ops("rect");
        assertEquals(avgs.length, bars.size());   // the last minute too
        for (int i = 0; i < bars.size(); i++) {
            Op bar = bars.get(i);
            assertEquals(left + i * bucketWidth, bar.x, 0.01);
            assertEquals(bucketWidth - 1, bar.right - bar.x, 0.01);      // 1 px gap
            assertEquals(300 - (avgs[i] + 5 - axisMin) * perUnit, bar.y, 0.01);
            assertEquals(300 - (avgs[i] - 5 - axisMin) * perUnit, bar.bottom, 0.01);
            // The colour follows the zone of the bucket's average, not of its min or max.
            assertEquals(zoneColors[ZoneBounds.findZoneIndex(avgs[i], HR_BOUNDS)], bar.color);
        }
        assertEquals(zoneColors[0], bars.get(0).color);
        assertEquals(zoneColors[5], bars.get(6).color);

        List<Op> valueLabels = screen.valueLabels();
        assertTrue(valueLabels.size() >= 2);
        for (Op label : valueLabels) {
            float value = Float.parseFloat(label.text);
            assertTrue(label.text, value > axisMin && value <= axisMax);
            // Each label sits 2 px above the grid line of its rounded value.
            assertEquals(label.text, 300 - (Math.round(value) - axisMin) * perUnit - 2, label.y, 0.01);
        }
        // time labels sit on their minute: x = axis + minutes * width of a minute
        List<Op> timeLabels = screen.texts("min");
        assertFalse(timeLabels.isEmpty());
        for (Op label : timeLabels) {
            int minutes = Integer.parseInt(label.text.replace("min", ""));
            // Each label starts 2 px right of its bucket's left edge, within half a pixel.
            assertEquals(label.text, left + minutes * bucketWidth + 2, label.x, 0.5);
        }
        // The axis title comes from the HRM sensor type set through the attribute.
        assertNotNull(screen.text("Heart rate"));
    }

    @Test
    public void liveTemperatureHistogramScalesToTheTemperatureUnit() {
        // Committed before the settings are created, so they pick up Fahrenheit.
        app.getAppPreferences().edit().putString("unitTemperature", "GRAD_FAHRENHEIT").commit();
        WorkoutPrefs prefs = app.createSettings();
        // Enabling the ANT+ environment sensor gives the session the ENV module the samples go
        // into.
        prefs.antEnvEnabled = true;                     // an ANT+ temperature sensor
        SessionSensors session = new SessionSensors(prefs, new WorkoutInit());
        long start = System.currentTimeMillis() - 300000;
        session.startSession(start);
        SampleHistory temperature = session.sensorModules.get(SensorType2.ENV);
        // 29 samples, one every 10 s from 10 s to 290 s; at 290 s the formula gives 18 + 4 * 280 /
        // 280 = 22 °C.
        for (int s = 10; s <= 290; s += 10) {            // 18.0 °C rising to 22.0 °C
            float celsius = 18f + 4f * (s - 10) / 280f;
            temperature.addValueAt(TemperatureData.CELSIUS_RANGE.toShort(celsius), start + s * 1000L);
        }
        // The view has no series of its own here; it draws from the session published on the
        // shared recorder.
        WorkoutRecorder.instance.session = session;

        BarHistogramView view = new BarHistogramView(context);
        view.setSensorType(SensorType2.ENV);            // as the live environment page does
        Recorder screen = render(view, 400, 300);

        assertNotNull(screen.text("Temperature °F"));
        assertFalse(screen.ops("rect").isEmpty());
        // 18 to 22 °C is 64.4 to 71.6 °F; the axis adds 0.2 °C below and 0.5 °C above
        List<Op> valueLabels = screen.valueLabels();
        assertTrue(valueLabels.size() >= 2);
        for (Op label : valueLabels) {
            float fahrenheit = Float.parseFloat(label.text);
            // 17.8 °C is 64.04 °F and 22.5 °C is 72.5 °F, so every value label must fall between
            // 64 and 72.5.
            assertTrue(label.text, fahrenheit >= 64 && fahrenheit <= 72.5f);
        }
    }

    @Test
    public void frequencyHistogramBarsShowTimePerValueWithHeadroom() {
        // time spent at 101..105 bpm; 100 has none, so the chart starts at 101
        long[] millis = {0, 3000, 6000, 12000, 1500, 9000};
        int[] bounds = {102, 104, 106, 108, 110, 112, 114, 116};
        FrequencyHistogramView view = new FrequencyHistogramView(context);
        view.setZoneStatistic(new SampleHistogram(millis, bounds, 100));   // as the facts page does
        Recorder screen = render(view, 400, 200);

        int[] zoneColors = new ZoneColors(context).zoneColors;
        // 12000 * 112 / 100 is exactly 13440, so the tallest bar (12000 ms at 104) reaches down to
        // y = 200 - 12000 * 200 / 13440 ≈ 21.4.
        float perMilli = 200f / (12000 * 112 / 100);       // the top bar leaves 12% headroom
        List<Op> bars = screen.ops("rect");
        assertEquals(5, bars.size());
        for (int i = 0; i < 5; i++) {
            Op bar = bars.get(i);
            // 400 px shared by five bars gives 80 px each, drawn 79 px wide for a one-pixel gap,
            // all standing on the bottom edge.
            assertEquals(i * 80, bar.x, 0.01);
            assertEquals(79, bar.right - bar.x, 0.01);
            assertEquals(200 - millis[i + 1] * perMilli, bar.y, 0.01);
            assertEquals(200, bar.bottom, 0.01);
            assertEquals(zoneColors[ZoneBounds.findZoneIndex((short) (101 + i), bounds)], bar.color);
        }
        assertEquals(zoneColors[0], bars.get(0).color);
        // With bounds starting at 102, 101 is below all of them (zone 0) and 105 is above 102 and
        // 104 (zone 2).
        assertEquals(zoneColors[2], bars.get(4).color);

        List<Op> labels = screen.ops("text");
        assertFalse(labels.isEmpty());
        for (Op label : labels) {
            // Every text drawn must parse as a bar value, so any other label fails the test.
            int value = Integer.parseInt(label.text);          // each label under its own bar
            assertEquals(label.text, (value - 101) * 80 + 2, label.x, 0.01);
        }
    }

    @Test
    public void zoneBarSplitsTheWidthByZoneAndLabelsTheGroupsThatFit() {
        // Index i holds milliseconds at 100 + i bpm, so 86 slots reach 185; only five values are
        // non-zero, 100 ms in total.
        long[] millis = new long[86];           // values 100..185
        millis[5] = 10;     // 105: zone 0
        millis[25] = 15;    // 125: zone 2
        millis[35] = 50;    // 135: zone 3
        millis[55] = 24;    // 155: zone 5
        millis[85] = 1;     // 185: zone 8
        ZoneStatisticView view = new ZoneStatisticView(context, null);
        view.setZoneStatistic(new SampleHistogram(millis, HR_BOUNDS, 100));
        Recorder screen = render(view, 400, 40);

        ZoneColors colors = new ZoneColors(context);
        List<Op> parts = screen.ops("rect");
        // 100 ms over 400 px is 4 px per ms: 10 ms gives 0 to 40, 15 ms gives 40 to 100, 50 ms 100
        // to 300, 24 ms 300 to 396 and 1 ms the last 4 px.
        float[][] expected = {{0, 40}, {40, 100}, {100, 300}, {300, 396}, {396, 400}};
        int[] zones = {0, 2, 3, 5, 8};
        assertEquals(5, parts.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i][0], parts.get(i).x, 0.01);
            assertEquals(expected[i][1], parts.get(i).right, 0.01);
            assertEquals(colors.zoneColors[zones[i]], parts.get(i).color);
        }
        // groups: 25% (zones 0-2), 74% (3-5), 1% (6-8: 4 px, too narrow for its label)
        List<Op> labels = screen.ops("text");
        assertEquals(2, labels.size());
        assertEquals("25%", labels.get(0).text);
        assertEquals(colors.coarseZoneTextColors[0], labels.get(0).color);
        assertEquals("74%", labels.get(1).text);
        assertEquals(colors.coarseZoneTextColors[1], labels.get(1).color);
        // Only the second label's x is bounded, to its group's span; its exact place inside the
        // group is not checked.
        assertTrue(labels.get(1).x > 100 && labels.get(1).x < 396);
    }

    // --- heart-rate level, values and units ---

    @Test
    public void levelViewTakesItsZoneColoursAndMarksThePositionInTheZone() {
        LevelTextView level = new LevelTextView(context, null);
        ValueFormatter zones = new ValueFormatter(context, app.createSettings(), null);
        // Between them, bindZoneView and setWorkoutLevel give the view the zone's abbreviation,
        // its alternate text colour and its bpm limits, as the assertions below check.
        zones.bindZoneView(level, 2);                   // as the tachometer shows the current level
        HrZone zone = zones.summaries.levels[2];
        level.setWorkoutLevel(zone);
        // The marker's y is (1 - pct) * (height - markerCenterOffset): 0.5 puts it halfway, 0.9 a
        // tenth of the way down.
        level.setCurrentPct(0.5f);
        Recorder screen = render(level, 100, 200);

        assertEquals(zone.abbr, level.getText().toString());
        int text = context.getColor(ZoneResourceIds.zoneColorAltIds[2]);
        assertEquals(text, level.getCurrentTextColor());
        assertEquals(context.getColor(ZoneResourceIds.zoneColorIds[2]), screen.ops("circle").get(0).color);
        Op marker = screen.ops("rect").get(0);
        assertEquals(Color.GREEN, marker.color);
        assertEquals((200 - level.markerCenterOffset) / 2, marker.y, 0.01);
        Op til = screen.text(String.valueOf(zone.hrTil));
        Op from = screen.text(String.valueOf(zone.hrFrom));
        assertEquals(text, til.color);
        assertEquals(text, from.color);
        assertTrue(til.y < from.y);                     // upper limit on top

        // near the top of the zone the marker turns red and blinks, one redraw on, one off
        level.setCurrentPct(0.9f);
        // The view keeps its blink phase between draws, so the order of these two renders matters:
        // the first at 0.9 draws no marker, the next draws it red.
        assertTrue(render(level, 100, 200).ops("rect").isEmpty());
        marker = render(level, 100, 200).ops("rect").get(0);
        assertEquals(Color.RED, marker.color);
        assertEquals(0.1f * (200 - level.markerCenterOffset), marker.y, 0.01);

        // A negative index means no level: the view falls back to "--" and the first zone's
        // alternate colour.
        zones.bindZoneView(level, -1);                  // no level yet
        assertEquals("--", level.getText().toString());
        assertEquals(context.getColor(ZoneResourceIds.zoneColorAltIds[0]), level.getCurrentTextColor());
    }

    @Test
    public void valueFormatterFollowsMetricAndImperialUnitSettings() {
        // Preferences are committed before each createSettings call, so each formatter is built
        // with its own set of units.
        app.getAppPreferences().edit().putString("unitDistance", "KM").putString("unitSpeedV", "M_PER_HOUR")
                .putString("unitPace", "MIN_PER_KM").putString("unitAltitude", "M")
                .putString("unitEnergy", "KCAL").commit();
        ValueFormatter metric = new ValueFormatter(context, app.createSettings(), null);
        app.getAppPreferences().edit().putString("unitDistance", "MILE").putString("unitSpeedV", "FEET_PER_MINUTE")
                .putString("unitPace", "MIN_PER_MILE").putString("unitAltitude", "FEET")
                .putString("unitEnergy", "KJ").commit();
        ValueFormatter imperial = new ValueFormatter(context, app.createSettings(), null);

        // 12345 m is 12.345 km, shown rounded to 12.35; divided by 1609.344 m per mile it is 7.67.
        assertArrayEquals(new String[]{"12.35", "km"}, metric.formatDistance(12345));
        assertArrayEquals(new String[]{"7.67", "mi"}, imperial.formatDistance(12345));
        assertEquals("m/h", metric.getVerticalSpeedUnit());             // vertical speed
        assertEquals("ft/min", imperial.getVerticalSpeedUnit());
        // At 3 m/s a kilometre takes 333 s, shown as 5:33; a mile takes 1609.344 / 3 ≈ 536 s,
        // shown as 8:56.
        assertEquals("5:33", metric.formatPace(300));           // 3 m/s
        assertEquals("8:56", imperial.formatPace(300));
        assertEquals("m", metric.getPowerUnit());               // climb
        assertEquals("ft", imperial.getPowerUnit());
        assertEquals("500", metric.formatInt(500));
        assertEquals("kcal", metric.getEnergyUnit());
        // 500 kcal times 4.1868 is 2093.4 kJ, shown rounded with a grouping comma.
        assertEquals("2,093", imperial.formatInt(500));
        assertEquals("kJ", imperial.getEnergyUnit());
        // 5400000 ms is one hour thirty; with the flag set, the total minutes follow in
        // parentheses.
        assertEquals("1:30:00 (90)", metric.formatDuration(5400000, true));
        // A zero distance is shown as "--" rather than a number.
        assertEquals("--", metric.formatDistance(0)[0]);
    }

    @Test
    public void factsRowShowsTheUnitSmallAndShrinksLongValues() {
        FactsRow3 row = new FactsRow3(context, null);
        // Value and unit are joined with a space, so the unit's spans start at index 5, the space
        // itself.
        row.setValueWithUnit(0, "12.35", "km");
        row.setValueText(1, "1:23:45:678");

        TextView distance = row.valueViews[0];
        assertEquals("12.35 km", distance.getText().toString());
        Spanned spans = (Spanned) distance.getText();
        RelativeSizeSpan half = spans.getSpans(0, 8, RelativeSizeSpan.class)[0];
        assertEquals(5, spans.getSpanStart(half));              // " km" at half size, muted
        assertEquals(0.5f, half.getSizeChange(), 0);
        ForegroundColorSpan muted = spans.getSpans(0, 8, ForegroundColorSpan.class)[0];
        assertEquals(context.getColor(R.color.muted_text_grey), muted.getForegroundColor());
        // The sizes are compared in pixels, converted through sp() with the same display metrics
        // the TextViews use.
        assertEquals(sp(20), distance.getTextSize(), 0.5);
        assertEquals(sp(15), row.valueViews[1].getTextSize(), 0.5);   // 11 characters: smaller
    }

    @Test
    public void tabsFollowThePagerBothWays() {
        // A real activity hosts the tabs and pager, so both sit in an attached content view when
        // they are bound.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context themed = new ContextThemeWrapper(activity, R.style.AppTheme);
        LinearLayout root = new LinearLayout(themed);
        TabLayout tabs = new TabLayout(themed);
        ViewPager pager = new ViewPager(themed);
        // Views created in code have no id, so the pager gets a generated one.
        pager.setId(View.generateViewId());
        root.addView(tabs);
        root.addView(pager);
        activity.setContentView(root);
        pager.setAdapter(new IconPages(R.drawable.ic_download, R.drawable.ic_warning, R.drawable.ic_icon_file_download));

        // Creates one tab per page, each with the icon the adapter's TabIconProvider gives, and
        // links tab selection and pager position in both directions.
        TabLayoutHelper.bindTabLayout(tabs, pager, null);

        assertEquals(3, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(2).getIcon());
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertSame(tabs.getTabAt(1), tabs.getTabAt(tabs.getSelectedTabPosition()));
    }

    // --- helpers ---

    private float sp(float value) {
        // Converts sp to pixels with the context's display metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.getResources().getDisplayMetrics());
    }

    private static Recorder render(View view, int width, int height) {
        // Layout params plus exact measure specs make the view measure to exactly width by height
        // before layout places it at the origin.
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // The bitmap gives the canvas its size; the three overridden calls record without drawing
        // into it.
        Recorder canvas = new Recorder(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    /** One drawing call: a rectangle, circle, line or text, with the colour of its paint. */
    static final class Op {
        final String kind;
        final String text;
        /**
         * For text and circles, right and bottom repeat x and y; only rectangles have a distinct
         * far corner.
         */
        final float x, y, right, bottom;
        final int color;
        final Paint.Align align;

        Op(String kind, String text, float x, float y, float right, float bottom, Paint paint) {
            this.kind = kind;
            this.text = text;
            this.x = x;
            this.y = y;
            this.right = right;
            this.bottom = bottom;
            // Colour and alignment are read at the time of the call, since a view may change the
            // same Paint before its next drawing call.
            this.color = paint.getColor();
            this.align = paint.getTextAlign();
        }
    }

    /** A canvas that keeps what the view draws on it. */
    static final class Recorder extends Canvas {
        /**
         * Ops are kept in drawing order, and the tests rely on it, for instance bars from left to
         * right.
         */
        final List<Op> ops = new ArrayList<>();

        Recorder(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            ops.add(new Op("rect", null, left, top, right, bottom, paint));
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // Only circles whose paint style is exactly FILL are recorded; STROKE and
            // FILL_AND_STROKE circles are left out.
            if (paint.getStyle() == Paint.Style.FILL) ops.add(new Op("circle", null, cx, cy, cx, cy, paint));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only this String overload is recorded; text drawn through other drawText variants is
            // not seen.
            ops.add(new Op("text", text, x, y, x, y, paint));
        }

        List<Op> ops(String kind) {
            List<Op> found = new ArrayList<>();
            for (Op op : ops) if (op.kind.equals(kind)) found.add(op);
            return found;
        }

        /**
         * Picks labels by their ending, for example minute labels ending in "min".
         */
        List<Op> texts(String suffix) {
            List<Op> found = new ArrayList<>();
            for (Op op : ops("text")) if (op.text.endsWith(suffix)) found.add(op);
            return found;
        }

        /** The value axis labels: the right-aligned ones. */
        List<Op> valueLabels() {
            List<Op> found = new ArrayList<>();
            for (Op op : ops("text")) if (op.align == Paint.Align.RIGHT) found.add(op);
            return found;
        }

        Op text(String text) {
            // Returns the first text op with exactly this string, or null when none was drawn.
            for (Op op : ops("text")) if (op.text.equals(text)) return op;
            return null;
        }
    }

    /** Pages that show an icon on their tab, as the app's pager adapters do. */
    static final class IconPages extends PagerAdapter implements TabLayoutHelper.TabIconProvider {
        private final int[] icons;

        IconPages(int... icons) {
            this.icons = icons;
        }

        @Override
        public int getIconResId(int index) {
            // Each tab's icon is the resource id given at the same index.
            return icons[index];
        }

        @Override
        public int getCount() {
            return icons.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A blank page is enough, since the tests only look at tabs and pager positions.
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so identity is the match.
            return view == object;
        }
    }
}
