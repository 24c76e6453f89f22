/*
 * Abstract map fragment with an optional seek bar that moves a short green segment along a track.
 * applyDisplayScale creates three polyline layers, dark green under purple under green, and the
 * seek bar listener fills the green one from allPoints according to the bar's progress. The
 * options menu toggles the bar's visibility. onPause saves the visibility and position to
 * preferences, and refreshPosition restores them.
 */
package app.mapsforge;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import app.export.TrackPoint;

import i.v.v;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;
import org.myworkouts.R;

public abstract class SliderMapFragment extends AbstractMapFragment {

    public Polyline purpleLine;
    public Polyline greenLine; // the slider
    public Paint purpleLinePaint;
    public Paint greenLinePaint;
    public Polyline darkGreenLine;
    public Paint darkGreenLinePaint;

    public SeekBar seekBar;
    public boolean seekBarShown;
    /**
     * Full track the slider moves along; the listener does nothing while it is null or holds fewer
     * than 3 points.
     */
    public List<TrackPoint> allPoints;
    public List<TrackPoint> displayedPoints;

    /**
     * Builds the green segment that ends at the point chosen by progress. It reaches back about 1%
     * of the track, at least 2 and at most 15 points. Example: 500 points with progress 400 give
     * halfSliderSize 5, center 499*400/1000 = 199 and from 194, so points 194 to 199 are drawn.
     */
    public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            List<LatLong> greenLatLongs = null;
            if (allPoints != null && allPoints.size() >= 3) {
                int halfSliderSize = allPoints.size() / 100;
                if (halfSliderSize < 2) halfSliderSize = 2;
                if (halfSliderSize > 15) halfSliderSize = 15;

                // Progress is read on a 0 to 1000 scale; raising center to at least halfSliderSize
                // keeps from at 0 or above.
                int center = (allPoints.size() - 1) * progress / 1000;
                if (center < halfSliderSize) center = halfSliderSize;
                int from = (center - halfSliderSize < 0) ? 0 : center - halfSliderSize;
                greenLatLongs = new ArrayList<>(center - from);
                for (int i=from; i<=center; i++) {
                    TrackPoint tp = allPoints.get(i);
                    greenLatLongs.add(new LatLong(tp.getLatitude(), tp.getLongitude()));
                }
            }
            if (greenLatLongs == null) return; // nothing to do
            greenLine.getLatLongs().clear();
            greenLine.getLatLongs().addAll(greenLatLongs);
            greenLine.requestRedraw();
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mapsforge_w_slider;
    }

    @Override
    public void refreshPosition() {
        super.refreshPosition();
        // Null when the fragment has no view yet, in which case only a warning is logged.
        seekBar = (getView() == null) ? null : (SeekBar)getView().findViewById(R.id.seek);
        if (seekBar == null) {
            Log.w("app-ATVF", "R.id.seek not found");
        } else {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            seekBarShown = preferences.getBoolean("seekBarVisible", false);
            seekBar.setVisibility(seekBarShown ? View.VISIBLE : View.GONE);
            if (seekBarShown) {
                // The saved position is restored only while the bar is shown; if it differs from
                // the current progress, the listener redraws the green segment.
                int seekBarPos = preferences.getInt("seekBarPos", 0);
                seekBar.setProgress(seekBarPos);
            }
        }
    }

    @Override
    public void applyDisplayScale() {
        super.applyDisplayScale();

        final Context ctx = getContext();
        // make the track wider on a high-density device:
        final int purpleLineColor = Color.argb(200, 189, 16, 201);
        final int greenLineColor = AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.GREEN);
        final int darkGreenLineColor = Color.argb(160, 0, 102, 0);

        // The dark green line is the widest and is added first, so it lies under the others; the 5
        // dp green slider is drawn over the 4 dp purple track.
        final int purpleLineWidth = v.dpToPx(4, ctx);
        final int greenLineWidth = v.dpToPx(5, ctx);
        final int darkGreenLineWidth = v.dpToPx(6, ctx);

        final Style strokeStyle = Style.STROKE;
        purpleLinePaint = v.overlayPaint(purpleLineColor, purpleLineWidth, strokeStyle);
        greenLinePaint = v.overlayPaint(greenLineColor, greenLineWidth, strokeStyle);
        darkGreenLinePaint = v.overlayPaint(darkGreenLineColor, darkGreenLineWidth, strokeStyle);

        darkGreenLine = new Polyline(darkGreenLinePaint, AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(darkGreenLine);

        purpleLine = new Polyline(purpleLinePaint, AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(purpleLine);
        greenLine = new Polyline(greenLinePaint, AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(greenLine);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not get onCreateOptionsMenu and onOptionsItemSelected
        // calls.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the map-choice items and the slider toggle to the menu.
        inflater.inflate(R.menu.mapsforge_menu_choose_map, menu);
        inflater.inflate(R.menu.mapsforge_menu_toggle_slider, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.mapsforge_toggle_seekbar) {
            // The toggle changes only the in-memory flag. onPause writes it to preferences.
            seekBarShown = !seekBarShown;
            item.setChecked(seekBarShown);
            if (seekBar != null) {
                seekBar.setVisibility(seekBarShown ? View.VISIBLE : View.GONE);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the order of the points; an empty list gives an empty list.
     */
    public List<LatLong> toLatLongs(List<TrackPoint> list) {
        List<LatLong> result = new ArrayList<>(list.size());
        for (TrackPoint tp : list) {
            LatLong latLong = new LatLong(tp.getLatitude(), tp.getLongitude());
            result.add(latLong);
        }
        return result;
    }

    @Override
    public void onPause() {
        // Progress is saved only when the bar was found, while the visibility flag is always
        // saved.
        if (seekBar != null) {
            preferences.putInt("seekBarPos", seekBar.getProgress());
        }
        preferences.putBoolean("seekBarVisible", seekBarShown);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Keeps the toggle's check mark matching the current visibility each time the menu is
        // shown.
        MenuItem item = menu.findItem(R.id.mapsforge_toggle_seekbar);
        if (item != null) {
            item.setChecked(seekBarShown);
        }
    }
}
