/*
 * Screen that turns one stored workout into a 1000 by 1000 image and shares it as a JPEG. onCreate
 * reads a workout URI from the intent extras, loads that row through the content resolver and
 * wires the toolbar and buttons to ActionClickListener. The formatter's refresh callback chooses
 * the first template: map when the workout has raw samples, info otherwise. The info template
 * draws an InfoFragment's view straight onto a fresh shareBitmap canvas. The map template reuses
 * mapBitmap when it is set, or else hosts a MapFragment whose PaceTemplateBinder schedules work on
 * the shared handler. Each template switch and onDestroy clear every pending handler callback
 * first.
 */
package com.goebl.myworkouts.activities;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.workout.support.UnitsFormatter;
import app.base.ShowPreviewRunnable;
import app.datepicker.ValueFormatter;
import app.mapsforge.ElevationChartFragment;
import app.data.HistogramData;
import app.data.SampleHistogram;
import app.data.Workout;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.export.TrackStats;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.view.ZoneStatisticView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import i.v.v;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.myworkouts.R;

public final class ShareWorkoutActivity extends AppCompatActivity {

    /**
     * Set in onCreate. The binders throw UninitializedPropertyAccessException if they run while it
     * is still null.
     */
    public UnitsFormatter unitUtils;
    public ValueFormatter workoutFormatter;
    /**
     * Null until onCreate loads it. It stays null when no row matches the URI.
     */
    public Workout workout;
    /**
     * The image shareWorkoutImage compresses. Each template replaces it, and until then it is a
     * blank ARGB_8888 bitmap.
     */
    public Bitmap shareBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);

    {
        // the parsed colors are not kept
        Color.parseColor("#FFA733");
        Color.parseColor("#F65B5B");
    }

    /**
     * The handler is bound to the looper of the thread that constructs the activity. Template
     * delays, fades and binder runnables are all posted here, so one
     * removeCallbacksAndMessages(null) call cancels them together.
     */
    public final Handler handler = new Handler();
    /**
     * Black until onCreate replaces it with the theme's colorBackground. It fills the placeholder
     * preview and every info-template bitmap.
     */
    public int backgroundColor = Color.BLACK;

    /**
     * When non-null, showMapTemplate shows this bitmap directly instead of building a MapFragment.
     */
    public Bitmap mapBitmap;

    {
        // the histogram is created but not kept
        new SampleHistogram(
                new long[]{
                        12405L, 6023L, 36133L, 24641L, 25731L, 59130L, 58048L, 29549L,
                        13143L, 41611L, 55849L, 40512L, 49274L, 49825L, 34491L, 23544L,
                        21350L, 39970L, 47086L, 117164L, 151659L, 204765L, 199292L,
                        246376L, 252941L, 238172L, 285252L, 356970L, 424312L, 455522L,
                        513555L, 413374L, 395296L, 347655L, 275400L, 329052L, 346013L,
                        205856L, 52019L, 36137L, 18069L, 21905L, 4922L, 4927L
                },
                new int[]{102, 116, 131, 134, 146, 149, 156, 164},
                104
        );
    }
    
    /**
     * Uses the share map layout and hands its view to the callback after the parent's onViewCreated has run
     * with the same view.
     */
    public static final class MapFragment extends ElevationChartFragment {

        public final Function1<View, Unit> viewCreatedCallback;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.viewCreatedCallback.invoke(view);
        }

        @Override
        public int getLayoutId() {
            return R.layout.share_workout_map;
        }

        @Override
        public void onDestroy() {
            // deliberately does not call the chart fragment's h0()
            super.onDestroy();
        }

        @SuppressLint("ValidFragment")
        public MapFragment(Function1<? super View, Unit> viewCreatedCallback) {
            super();
            // The callback is stored as given. Only the wildcard type is narrowed by the cast.
            this.viewCreatedCallback = (Function1<View, Unit>) viewCreatedCallback;
        }

        @SuppressLint("ValidFragment")
        public MapFragment() {
            super();
            // A fragment built without a callback gets the no-op action, so its view creation has
            // no further effect.
            Function1<View, Unit> onViewCreated = NoOpMapViewAction.INSTANCE;
            if (onViewCreated == null) {
                Intrinsics.throwJavaNpe("onViewCreated");
                throw null;
            }
            Function1<? super View, Unit> mapViewCreatedCallback = onViewCreated;
            this.viewCreatedCallback = (Function1<View, Unit>) mapViewCreatedCallback;
        }
    }

    /**
     * Inflates layoutResId and passes the inner main_layout view, not the root, to its callback.
     */
    public static final class InfoFragment extends Fragment {
        public final Function1<View, Unit> viewCreatedCallback;
        public final int layoutResId;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (inflater == null) {
                Intrinsics.throwJavaNpe("inflater");
                throw null;
            }
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(this.layoutResId, container, false);
        }

        @Override // androidx.fragment.app.Fragment
        public void onViewCreated(View view, Bundle savedInstanceState) {
            if (view == null) {
                Intrinsics.throwJavaNpe("view");
                throw null;
            }
            Function1<View, Unit> callback = this.viewCreatedCallback;
            // Only the main_layout subtree reaches the callback. InfoTemplateBinder therefore
            // measures and draws that subtree, not the fragment's root view.
            View findViewById = view.findViewById(R.id.main_layout);
            Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.main_layout)");
            callback.invoke(findViewById);
        }

        @Override // androidx.fragment.app.Fragment
        public void onDestroy() {
            super.onDestroy();
        }

        @SuppressLint("ValidFragment")
        public InfoFragment(Function1<? super View, Unit> viewCreatedCallback, int layoutResId) {
            super();
            this.viewCreatedCallback = (Function1<View, Unit>) viewCreatedCallback;
            this.layoutResId = layoutResId;
        }

        @SuppressLint("ValidFragment")
        public InfoFragment() {
            super();
            Function1<View, Unit> onViewCreated = NoOpInfoViewAction.INSTANCE;
            if (onViewCreated == null) {
                Intrinsics.throwJavaNpe("onViewCreated");
                throw null;
            }
            Function1<? super View, Unit> infoViewCreatedCallback2 = onViewCreated;
            this.viewCreatedCallback = (Function1<View, Unit>) infoViewCreatedCallback2;
            // The no-argument form keeps -1 as its layout resource, alongside the no-op callback.
            this.layoutResId = -1;
        }
    }

    /**
     * Static entry point used by ActionClickListener for index 2.
     */
    public static final void runShowInfoTemplate(ShareWorkoutActivity activity) {
        activity.renderInfoTemplate();
    }

    /**
     * Static entry point used by ActionClickListener for index 3.
     */
    public static final void runShowMapTemplate(ShareWorkoutActivity activity) {
        activity.showMapTemplate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri workoutUri = null;
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The workout URI is read as a Parcelable extra under this exact key.
            workoutUri = (Uri) extras.getParcelable("vnd.android.cursor.item/vnd.org.myworkouts.provider.workout");
        }
        if (workoutUri == null) {
            // With no extras or no URI under that key, the activity finishes before any layout or
            // state is set up.
            finish();
            return;
        }
        TypedValue backgroundValue = new TypedValue();
        // resolveRefs is true, so a theme attribute that points to another resource resolves to
        // the final color, and data holds that ARGB value.
        getTheme().resolveAttribute(android.R.attr.colorBackground, backgroundValue, true);
        backgroundColor = backgroundValue.data;

        setContentView(R.layout.activity_share_workout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.appbar_title_share);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new ActionClickListener(0, this));

        ImageView preview = findViewById(R.id.workout_preview);
        // A placeholder filled with the background color stays in the preview until a template
        // supplies shareBitmap.
        Bitmap bitmap2 = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap2).drawColor(backgroundColor);
        preview.setImageBitmap(bitmap2);

        unitUtils = new UnitsFormatter(MyWorkoutsApp.instance.createSettings());
        ContentResolver contentResolver = getContentResolver();
        // The id is taken from the incoming URI and rebuilt into the provider's item URI, so the
        // query asks for the full projection of that one workout.
        long workoutId = WorkoutDao.idFromUri(workoutUri);
        Cursor cursor = contentResolver.query(WorkoutDao.workoutUri(workoutId),
                WorkoutProvider.Workouts.fullProjection, null, null, null);
        Workout loadedWorkout;
        // Only the first row is used. The cursor is closed on both the found and not-found paths.
        if (cursor != null && cursor.moveToFirst()) {
            loadedWorkout = v.workoutFromRow(cursor, true);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // When the row is missing, workout stays null, and onCreate later throws a
            // NullPointerException at the workout check further down.
            Log.e("workouts-DAO", "workout not found: " + workoutId);
            loadedWorkout = null;
        }
        workout = loadedWorkout;
        workoutFormatter = new ValueFormatter(this,
                MyWorkoutsApp.instance.createSettings(),
                new ValueFormatter.RefreshListener() {
            @Override
            public final void onRefresh() {
                ShareWorkoutActivity shareWorkoutActivity = ShareWorkoutActivity.this;
                Workout workout = shareWorkoutActivity.workout;
                // The map template needs raw samples. The toggle group is checked to match
                // whichever template was just started.
                if (workout != null && workout.data != null && workout.data.rawSamples != null) {
                    ShareWorkoutActivity.this.showMapTemplate();
                    MaterialButtonToggleGroup buttonGroup = (MaterialButtonToggleGroup) ShareWorkoutActivity.this.findCachedView(R.id.buttonGroup);
                    buttonGroup.check(R.id.btn_template_map);
                } else {
                    ShareWorkoutActivity.this.renderInfoTemplate();
                    MaterialButtonToggleGroup buttonGroup2 = (MaterialButtonToggleGroup) ShareWorkoutActivity.this.findCachedView(R.id.buttonGroup);
                    buttonGroup2.check(R.id.btn_template_info);
                }
            }
        });

        ((MaterialButton) findCachedView(R.id.btnShare))
                .setOnClickListener(new ActionClickListener(1, this));

        Workout workout = this.workout;
        if (workout == null) {
            Intrinsics.throwJavaNpe(); throw null;
        }
        // The map button is hidden for workouts without raw samples, the same case in which
        // onRefresh falls back to the info template.
        if (workout.data.rawSamples == null) {
            MaterialButton btn_template_map = (MaterialButton) findCachedView(R.id.btn_template_map);
            Intrinsics.checkNotNullExpressionValue(btn_template_map, "btn_template_map");
            btn_template_map.setVisibility(View.GONE);
        }
        ((MaterialButton) findCachedView(R.id.btn_template_info)).setOnClickListener(new ActionClickListener(2, this));
        ((MaterialButton) findCachedView(R.id.btn_template_map)).setOnClickListener(new ActionClickListener(3, this));
    }

    /**
     * Returns the formatter created in onCreate, or throws UninitializedPropertyAccessException if
     * it is requested first.
     */
    public final ValueFormatter getWorkoutFormatter() {
        ValueFormatter valueFormatter = this.workoutFormatter;
        if (valueFormatter != null) {
            return valueFormatter;
        }
        Intrinsics.throwUninitializedPropertyAccessException("workoutFormatter");
        throw null;
    }

    public final void showMapTemplate() {
        // Clears every pending callback, including HidePreviewRunnable and CapturePreviewRunnable
        // from an earlier map fragment, so they cannot act after this switch.
        this.handler.removeCallbacksAndMessages(null);
        Bitmap cachedMap = this.mapBitmap;
        // With a cached map bitmap, the preview fades out over 200 ms, the bitmap is swapped in
        // after 200 ms, and then the preview fades back in over 200 ms.
        if (cachedMap != null) {
            this.shareBitmap = cachedMap;
            ((ImageView) findCachedView(R.id.workout_preview))
                    .animate()
                    .alpha(0.0f)
                    .setDuration(200L)
                    .start();
            // The 200 ms post matches the fade-out duration, so the image changes while the
            // preview is fully transparent.
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ((ImageView) ShareWorkoutActivity.this.findViewById(R.id.workout_preview)).setImageBitmap(ShareWorkoutActivity.this.shareBitmap);
                    ((ImageView) ShareWorkoutActivity.this.findCachedView(R.id.workout_preview))
                            .animate()
                            .alpha(1.0f)
                            .setDuration(200L)
                            .start();
                }
            }, 200L);
        } else {
            ((LinearLayout) findCachedView(R.id.progress_circular))
                    .animate()
                    .alpha(1.0f)
                    .setDuration(300L)
                    .start();

            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager == null) {
                throw null;
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The fragment's view-created callback is a PaceTemplateBinder bound to this activity,
            // which fills the layout and posts the delayed runnables.
            final MapFragment mapFragment = new MapFragment(new PaceTemplateBinder(this));
            // The workout is handed to the fragment before the transaction is committed.
            mapFragment.workoutData = workout;
            // replace removes whatever fragment the host holds, such as an earlier InfoFragment or
            // MapFragment.
            fragmentTransaction.replace(R.id.fragment_host, mapFragment, null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Picks the note when it is non-empty. Otherwise it picks the workout type, except that a type
     * equal to "___" yields the workout_without_note string. For example, an empty note with type
     * "Running" gives "Running". The note must not be null.
     */
    public static final String getNoteTitle(ShareWorkoutActivity shareWorkoutActivity, Workout workout) {
        return workout.note.length() > 0 ? workout.note :
                Intrinsics.areEqual(workout.type, "___")
                        ? shareWorkoutActivity.getString(R.string.workout_without_note)
                        : workout.type;
    }

    @SuppressLint("DefaultLocale")
    public final void renderInfoTemplate() {
        // Cancels pending map-template runnables, so an older capture or hide cannot run after the
        // info template starts.
        this.handler.removeCallbacksAndMessages(null);
        ((ImageView) findCachedView(R.id.workout_preview))
                .animate()
                .alpha(0.0f)
                .setDuration(200L)
                .start();
        // A fresh bitmap is allocated each time, so drawing never paints over mapBitmap, which
        // shareBitmap may still point to.
        this.shareBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.shareBitmap);
        // The canvas is filled first, so the view drawn on top lies on the theme background rather
        // than on transparent pixels.
        canvas.drawColor(this.backgroundColor);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The binder holds the canvas of the new shareBitmap, so drawing the fragment's view fills
        // that bitmap directly.
        transaction.replace(R.id.fragment_host,
                new InfoFragment(new InfoTemplateBinder(canvas), R.layout.share_workout_info),
                null);
        transaction.commit();
    }

    /**
     * Fills the info layout from the activity's workout, lays it out at 1000 by 1000 and draws it
     * onto the given canvas.
     */
    public final class InfoTemplateBinder extends Lambda<Unit> implements Function1<View, Unit> {
        private final Canvas canvas;
        public final ShareWorkoutActivity owner = ShareWorkoutActivity.this;

        InfoTemplateBinder(Canvas canvas) {
            super(1);
            this.canvas = canvas;
        }

        @Override
        public Unit invoke(View view) {
            if (view == null) {
                Intrinsics.throwJavaNpe("it");
                throw null;
            }
            TextView title = view.findViewById(R.id.template_title);
            Intrinsics.checkNotNullExpressionValue(title, "it.findViewById<TextView>(R.id.template_title)");
            ShareWorkoutActivity shareWorkoutActivity = ShareWorkoutActivity.this;
            Workout workout = shareWorkoutActivity.workout;
            if (workout == null) {
                Intrinsics.throwJavaNpe();
                throw null;
            }
            // Each re-read of the workout is checked again, and a null at any point ends in a
            // NullPointerException.
            title.setText(ShareWorkoutActivity.getNoteTitle(shareWorkoutActivity, workout).toUpperCase());
            ZoneStatisticView zoneStatisticView = (ZoneStatisticView) view.findViewById(R.id.template_zone_statistic);
            // Turns off the view's drawBackground flag before it is drawn onto the share canvas.
            zoneStatisticView.drawBackground = false;
            SampleHistogram sampleHistogram = null;
            Workout workout2 = ShareWorkoutActivity.this.workout;
            if (workout2 != null) {
                HistogramData histogramData = workout2.data.heartRateSeries;
                if (histogramData != null) {
                    // The histogram is built from the series' counts, bounds and startOffset.
                    // Without a series, the zone view is set to GONE, so layout leaves no space
                    // for it.
                    sampleHistogram = new SampleHistogram(
                            histogramData.counts,
                            histogramData.bounds,
                            histogramData.startOffset
                    );
                }
                if (sampleHistogram != null) {
                    zoneStatisticView.setZoneStatistic(sampleHistogram);
                } else {
                    zoneStatisticView.setVisibility(View.GONE);
                }
                TextView hrStat = view.findViewById(R.id.template_hr_value);
                Intrinsics.checkNotNullExpressionValue(hrStat, "it.findViewById<TextView>(R.id.template_hr_value)");
                Workout workout3 = ShareWorkoutActivity.this.workout;
                if (workout3 != null) {
                    // Shows workout.rating and the bio's grossCalories as plain decimal text.
                    hrStat.setText(String.valueOf(workout3.rating));
                    TextView calStat = view.findViewById(R.id.template_cal_value);
                    Intrinsics.checkNotNullExpressionValue(calStat, "it.findViewById<TextView>(R.id.template_cal_value)");
                    Workout workout4 = ShareWorkoutActivity.this.workout;
                    if (workout4 != null) {
                        calStat.setText(String.valueOf(workout4.bio.grossCalories));
                        TextView duration = view.findViewById(R.id.template_duration);
                        Intrinsics.checkNotNullExpressionValue(duration, "it.findViewById<TextView>(R.id.template_duration)");
                        Workout workout5 = ShareWorkoutActivity.this.workout;
                        if (workout5 != null) {
                            // The milliseconds duration is shown in seconds, as in
                            // PaceTemplateBinder.
                            duration.setText(DateUtils.formatElapsedTime(workout5.duration / 1000L));
                            Workout workout6 = ShareWorkoutActivity.this.workout;
                            if (workout6 != null) {
                                // Moving speed is shown only when track statistics exist.
                                // Otherwise the pace label is hidden and the pace fields keep
                                // their layout text.
                                if (workout6.data.meta != null) {
                                    TextView paceView = view.findViewById(R.id.template_pace);
                                    Intrinsics.checkNotNullExpressionValue(paceView, "it.findViewById<TextView>(R.id.template_pace)");
                                    ValueFormatter formatter = ShareWorkoutActivity.this.getWorkoutFormatter();
                                    Workout workout7 = ShareWorkoutActivity.this.workout;
                                    if (workout7 != null) {
                                        TrackStats trackStats = workout7.data.meta;
                                        Intrinsics.checkNotNullExpressionValue(trackStats, "workout!!.data.trackStatistics");
                                        double speedMoving = trackStats.getSpeedMoving();
                                        UnitsFormatter unitsFormatter = ShareWorkoutActivity.this.unitUtils;
                                        if (unitsFormatter != null) {
                                            paceView.setText(formatter.formatConverted(speedMoving, unitsFormatter.getSpeedUnit()));
                                            TextView paceUnit = view.findViewById(R.id.template_pace_unit);
                                            Intrinsics.checkNotNullExpressionValue(paceUnit, "it.findViewById<TextView>(R.id.template_pace_unit)");
                                            paceUnit.setText(ShareWorkoutActivity.this.getWorkoutFormatter().getSpeedUnit());
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("unitUtils");
                                            throw null;
                                        }
                                    } else {
                                        Intrinsics.throwJavaNpe();
                                        throw null;
                                    }
                                } else {
                                    TextView paceLabel = (TextView) view.findViewById(R.id.template_pace_label);
                                    Intrinsics.checkNotNullExpressionValue(paceLabel, "it.findViewById<TextView…R.id.template_pace_label)");
                                    paceLabel.setVisibility(View.GONE);
                                }
                                // The fixed 1000 by 1000 layout matches shareBitmap, so the drawn
                                // view fills the bitmap exactly.
                                view.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
                                // Measure exactly at the 1000×1000 share bitmap size; layout() then
                                // places the view there.
                                view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
                                view.layout(0, 0, 1000, 1000);
                                // Drawing happens synchronously here, so shareBitmap holds the
                                // rendered template as soon as this returns, with no capture
                                // delay.
                                view.draw(this.canvas);
                                ((LinearLayout) ShareWorkoutActivity.this.findCachedView(R.id.progress_circular))
                                        .animate()
                                        .alpha(0.0f)
                                        .setDuration(100L)
                                        .start();
                                // The runnable is posted 200 ms after the switch, matching the
                                // preview's 200 ms fade-out in renderInfoTemplate.
                                ShareWorkoutActivity.this.handler.postDelayed(new ShowPreviewRunnable(this), 200L);
                                return Unit.INSTANCE;
                            }
                            Intrinsics.throwJavaNpe();
                            throw null;
                        }
                        Intrinsics.throwJavaNpe();
                        throw null;
                    }
                    Intrinsics.throwJavaNpe();
                    throw null;
                }
                Intrinsics.throwJavaNpe();
                throw null;
            }
            Intrinsics.throwJavaNpe();
            throw null;
        }
    }

    /**
     * Writes shareBitmap as a JPEG at quality 100 to share_workout.jpg under the external "tmp"
     * files dir, then offers it through the system chooser. Any earlier file is replaced. On
     * IOException the trace is printed and nothing is shared.
     */
    public static final void shareWorkoutImage(ShareWorkoutActivity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bitmap is compressed into memory before any file work, so a failed file write still
        // leaves shareBitmap unchanged.
        activity.shareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Every share reuses the same file name, so only the latest image is kept on disk.
        File file = new File(activity.getExternalFilesDir("tmp"), "share_workout.jpg");
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(bytes.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The FileProvider authority must match a provider declared with this exact string, or
        // getUriForFile throws IllegalArgumentException.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "org.myworkouts.fileprovider", file));
        // Grants the receiving app read access to the content URI, which it cannot open from the
        // app-private file path.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(shareIntent, "Workout teilen"));
    }

    @Override
    public void onDestroy() {
        // Removes all pending runnables before teardown, so none run against this destroyed
        // activity.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Maps a view id to the view found for it. It is created lazily on the first lookup.
     */
    public HashMap viewCache;

    /**
     * Returns the cached view for an id, or calls findViewById once and stores the result. A null
     * result is also stored, but since get then returns null, the next call looks it up again.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(i);
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }
}
