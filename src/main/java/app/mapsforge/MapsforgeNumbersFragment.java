/*
 * Map fragment for a running workout: on each workout update it appends newly recorded points to
 * the purple line, redraws the dark green line when the session's route object changes, refreshes
 * the numbers panel and moves the crosshair to the last sample. While autoCenter is on the map
 * follows the newest point; a map-position observer turns it off when the center moves without a
 * pending programmatic center, and the center button turns it back on. autoCenter and
 * numbersVisible are stored in preferences in onPause and read back in refreshPosition. The
 * numbers panel is a child NumbersFragment that setNumbersVisible adds or removes.
 */
package app.mapsforge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import app.data.SessionSensors;
import app.data.WorkoutRecorder;
import app.export.Segment;
import app.export.TrackData;
import app.export.TrackPoint;
import app.tacho.NumbersFragment;
import app.workout.support.WorkoutStateListener;

import com.goebl.myworkouts.mapsforge.FullScreenMapActivity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Collections;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.layer.overlay.Polyline;
import org.myworkouts.R;

public class MapsforgeNumbersFragment extends SliderMapFragment implements WorkoutStateListener {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mapsforge_w_slider_n_numbers;
    }

    @Override
    public MapPosition getInitialPosition() {
        // No fixed start position; the map is positioned from workout points in
        // onWorkoutDataChanged.
        return null;
    }

    @Override
    public void refreshPosition() {
        super.refreshPosition();
        // Read back from preferences with true as default; onPause writes it back.
        this.autoCenter = super.preferences.getBoolean("autoCenter", true);
        // The numbers view is restored from the stored preference and is hidden by default.
        this.numbersVisible = super.preferences.getBoolean("numbersVisible", false);
        setNumbersVisible(this.numbersVisible);

        // update center button if autoCenter == false
        if (getView() != null) {
            final View btnCenter = getView().findViewById(R.id.btn_center);
            if (this.autoCenter) {
                btnCenter.setVisibility(View.GONE);
            }
            else {
                btnCenter.setVisibility(View.VISIBLE);
                // Pressing the button only turns autoCenter back on and hides itself; the map
                // recenters on the next workout update.
                btnCenter.setOnClickListener(v -> {
                    autoCenter = true;
                    btnCenter.setVisibility(View.GONE);
                });
            }
        }
    }

    @Override
    public void applyDisplayScale() {
        super.applyDisplayScale();

        // A new crosshair layer is created and added on each call, after the base scaling.
        locationOverlay =  new ActivityCrosshairLayer(getActivity());
        mapView.getLayerManager().getLayers().add(locationOverlay);

        // set autoCenter = false when the user moves the map
        mapView.getModel().mapViewPosition.addObserver(() -> {
            // Moves made by setCenter in onWorkoutDataChanged have centerPending set and are not
            // counted; the first observed change only records lastCenter, since it is still null.
            if (MapsforgeNumbersFragment.this.autoCenter
                    && !MapsforgeNumbersFragment.this.centerPending
                    && lastCenter != null
                    && !getCurrentCenter().equals(lastCenter)) {
                MapsforgeNumbersFragment.this.autoCenter = false;
                // The button change is posted to run on the view's thread.
                mapView.post(MapsforgeNumbersFragment.this::updateCenterButton);
            }
            lastCenter = MapsforgeNumbersFragment.this.getCurrentCenter();
            // Cleared after every change, so only the first position change after a programmatic
            // center is ignored.
            centerPending = false;
        });
    }

    /**
     * Child fragment showing the numbers; null while hidden.
     */
    public NumbersFragment numbersFragment;
    /**
     * Only read when the menu is built: while false, the fullscreen item is added.
     */
    public boolean sliderVisible;
    public boolean numbersVisible;
    public TrackData currentTrack;
    /**
     * Route last drawn as the dark green line, compared by reference on each update.
     */
    public TrackData displayedTrack;

    /**
     * Auto-center when the map is updated with current location.
     * Set to <code>false</code> when panning and hide Center MapButton.
     * Set back to <code>true</code> when Center MapButton is pressed.
     */
    public boolean autoCenter;
    /**
     * Center seen at the last position change; the observer compares against it to detect panning.
     */
    public LatLong lastCenter;
    /**
     * Set to <code>true</code> from location update (set center)
     * until we take a fix of the current center.
     * This prevents unintended change of the autoCenter flag.
     */
    public boolean centerPending;
    public ActivityCrosshairLayer locationOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        inflater.inflate(R.menu.mapsforge_menu_choose_map, m);
        inflater.inflate(R.menu.mapsforge_menu_toggle_slider, m);
        // The fullscreen item is offered only when the slider is not visible.
        if (!this.sliderVisible) {
            inflater.inflate(R.menu.fullscreen_menu, m);
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem toggleSeekBar = menu.findItem(R.id.mapsforge_toggle_seekbar);
        if (toggleSeekBar != null) {
            toggleSeekBar.setChecked(seekBarShown);
        }

        MenuItem toggleTacho = menu.findItem(R.id.mapsforge_toggle_tacho);
        if (toggleTacho != null) {
            toggleTacho.setChecked(numbersVisible);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch(id) {
            case R.id.mapsforge_toggle_tacho:
                boolean b = !numbersVisible;
                item.setChecked(b);
                // numbersVisible is flipped before the fragment is added or removed, so onPrepareOptionsMenu shows
                // the new state.
                setNumbersVisible(numbersVisible = b);
                return true;
            case R.id.workout_fullscreen:
                Activity a = getActivity();
                if(a != null) {
                    a.startActivity(new Intent(a, FullScreenMapActivity.class));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Both flags are stored before super.onPause runs.
        super.preferences.putBoolean("autoCenter", this.autoCenter);
        super.preferences.putBoolean("numbersVisible", numbersVisible);
        super.onPause();
    }

    public final LatLong getCurrentCenter() {
        // Read by the position observer to compare with lastCenter.
        return mapView.getModel().mapViewPosition.getCenter();
    }

    @Override
    public void onWorkoutDataChanged() {
        // Updates that arrive while the fragment is detached are dropped.
        if(getContext() == null) {
            return;
        }
        currentTrack = WorkoutRecorder.instance.getSampleStore();
        // Both the sample store and the purple line must exist; otherwise allPoints stays as it
        // was and nothing is drawn.
        if (currentTrack != null && this.purpleLine != null) {
            List<TrackPoint> newPoints;
            // The first update takes all points at once; later ones append only what is new.
            if(this.allPoints == null) {
                this.allPoints = currentTrack.getAllPoints();
                newPoints = this.allPoints;
            }
            else {
                 // The segments are walked while holding the track's monitor.
                 synchronized(currentTrack) {
                    int initialSize = this.allPoints.size();
                    int totalPointCount = 0;

                     for (Segment segment : currentTrack.segments) {
                        // find new points in the stored track (only assuming we always append new points)
                         final int newSegmentPointCount = segment.points.size();
                         totalPointCount += newSegmentPointCount;
                        // totalPointCount counts up to the end of this segment; once it passes
                        // allPoints.size(), the last spaceLeft points of the segment are new.
                        // Example: 5 stored, segments of 3 and 4: after the first, total 3 adds
                        // nothing; after the second, total 7 gives spaceLeft 2, so its last 2
                        // points are added and allPoints grows to 7.
                        if (totalPointCount > this.allPoints.size()) {
                            final int spaceLeft = totalPointCount - this.allPoints.size();
                            if (spaceLeft < newSegmentPointCount) {
                                List<TrackPoint> subList = segment.points.subList(newSegmentPointCount - spaceLeft, newSegmentPointCount);
                                this.allPoints.addAll(subList);
                            } else {
                                this.allPoints.addAll(segment.points); // add all points in this segment
                            }
                        }
                    }

                    // addedPoints is what this update appended; the tail view of allPoints hands
                    // just those to the line.
                    int addedPoints = this.allPoints.size() - initialSize;
                    if (addedPoints == 0) {
                        // No new points means nothing below is drawn or centered.
                        newPoints = Collections.emptyList();
                    } else {
                        int size = this.allPoints.size();
                        newPoints = this.allPoints.subList(size - addedPoints, size);
                    }
                }
            }

            List<LatLong> newPositions = toLatLongs(newPoints);
            if (!newPositions.isEmpty()) {
                this.purpleLine.getLatLongs().addAll(newPositions);
                this.purpleLine.requestRedraw();

                // Zoom limits are applied until the map has been positioned once.
                if (!super.positionInitialized) {
                    clampZoomLevels(mapView.getModel().mapViewPosition);
                }
                if (this.autoCenter) {
                    // Set just before setCenter, so the observer from applyDisplayScale does not
                    // take this move for panning.
                    this.centerPending = true;
                    mapView.getModel().mapViewPosition.setCenter(newPositions.get(newPositions.size()-1));
                    // Only an actual centering marks the position initialized; with autoCenter off
                    // the zoom clamp runs again on the next update.
                    if(!super.positionInitialized) {
                        super.positionInitialized = true;
                    }
                }
            }
         } else {
            // Reached when the recorder has no sample store or the purple line is missing.
            Log.w("acme-LTVF", "updateGeoPoints t|tO=null");
        }

        final SessionSensors session = WorkoutRecorder.instance.session;
        // Without a session, the dark green line and displayedTrack are left as they are.
        if(session != null) {
            final TrackData displayTrack = session.route;
            // Reference comparison. The dark green line is rebuilt only when session.route is a
            // different object; a null monitor leaves the line cleared.
            if(displayTrack != this.displayedTrack) {
                this.displayedTrack = displayTrack;
                final Polyline overlay = this.darkGreenLine;
                if(overlay != null) {
                    overlay.getLatLongs().clear();
                    if(displayTrack != null) {
                        this.displayedPoints = displayTrack.getAllPoints();
                        final List<LatLong> newPositions = toLatLongs(this.displayedPoints);
                        if (!newPositions.isEmpty()) {
                            overlay.getLatLongs().addAll(newPositions);
                            overlay.requestRedraw();
                        }
                    }
                }
            }
        }

        if(this.numbersFragment != null) {
            // Rebinds the panel's layout so it shows the current values.
            this.numbersFragment.bindNumbersLayout(this.numbersFragment.getView());
        }

        if(this.locationOverlay != null) {
            final TrackPoint lastPoint = WorkoutRecorder.instance.lastSample();
            if(lastPoint != null) {
                LatLong position = new LatLong(lastPoint.getLatitude(), lastPoint.getLongitude());
                // Age in milliseconds. A sample 5 s old gives 5000 and updatePosition gets true;
                // one 60 s old gives 60000 and false; a timestamp in the future gives a negative
                // age and true.
                long age = System.currentTimeMillis() - lastPoint.timestamp;
                // only an age between 20 s and 30 days marks the position as not current
                this.locationOverlay.updatePosition(position, !(age >= 20000L && age <= 2592000000L));
            }
        }
    }

    /**
     * Same logic as the end of refreshPosition: hidden while autoCenter is on, otherwise shown
     * with a listener that re-enables it.
     */
    public final void updateCenterButton() {
        if (getView() != null) {
            final View btnCenter = getView().findViewById(R.id.btn_center);
            if (this.autoCenter) {
                btnCenter.setVisibility(View.GONE);
            }
            else {
                btnCenter.setVisibility(View.VISIBLE);
                btnCenter.setOnClickListener(v -> {
                    autoCenter = true;
                    btnCenter.setVisibility(View.GONE);
                });
            }
        }
    }

    /**
     * Acts only when the panel's presence differs from vis, so repeated calls with the same value
     * add or remove nothing.
     */
    public final void setNumbersVisible(boolean vis) {
        if(this.numbersFragment != null && vis == false) {
            FragmentManager fm;
            fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(this.numbersFragment);
            transaction.commit();
            // The field is cleared right after commit, although the transaction itself runs later.
            this.numbersFragment = null;
        }
        else if(this.numbersFragment == null && vis == true) {
            // A new NumbersFragment each time, placed in the number_fragment container.
            this.numbersFragment = new NumbersFragment();
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.number_fragment, this.numbersFragment);
            transaction.commit();
        }
    }

    /** The workout pager's refresh. */
    @Override
    public void updateValues() {
        onWorkoutDataChanged();
    }

    /** FullScreenMapActivity's refresh. */
    @Override
    public void onWorkoutStateChanged() {
        onWorkoutDataChanged();
    }
}
