/*
 * Shows a teaser card for the most recent workout, filling up to eight value slots (six with unit
 * labels) from a WorkoutState. While the state is UNKNOWN, refreshViews starts LatestWorkoutTask.
 * Once the state is NONE or LAST, it switches between the empty view and the workout item and
 * fills the slots left to right, skipping absent values. While resumed, the fragment receives
 * sticky workout-change events that reset the state to UNKNOWN and trigger a reload.
 * ValueFormatter needs both context and settings, so ensurePresenter is called from onCreate,
 * onAttach and onResume and builds it once both exist.
 */
package com.goebl.myworkouts.activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.export.TrackStats;
import app.base.LatestWorkoutTask;
import app.base.StatisticsFragment;
import app.data.WorkoutPrefs;
import app.provider.WorkoutObserver;
import app.provider.WorkoutProvider.Workouts;
import app.datepicker.ValueFormatter;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.view.WorkoutViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.myworkouts.R;

public class WorkoutTeaserFragment extends Fragment implements ValueFormatter.RefreshListener {

	/**
	 * Slots 0 and 1 hold single values with no label. Slots 2 to 7 pair a value with a unit label
	 * at the same index in LABEL_IDS.
	 */
	public static final int[] VALUE_IDS = new int[] {
			R.id.tvValue0,
			R.id.tvValue1,
			R.id.tvValue2,
			R.id.tvValue3,
			R.id.tvValue4,
			R.id.tvValue5,
			R.id.tvValue6,
			R.id.tvValue7,
	};
	public static final int[] LABEL_IDS = new int[] {
			0,						// no label for "dur" field
			0,						// no label for "dist" field
			R.id.tvLabel2,
			R.id.tvLabel3,
			R.id.tvLabel4,
			R.id.tvLabel5,
			R.id.tvLabel6,
			R.id.tvLabel7,
	};

	public WorkoutPrefs settings;
	/**
	 * onDataChangeEvent ignores events whose timestamp is not later than this value.
	 */
	public long lastChangeTime;

	/**
	 * UNKNOWN starts a load, NONE shows the empty view, and LAST shows the loaded workout and
	 * makes the card clickable.
	 */
	public enum LoadState {
		UNKNOWN, NONE, LAST
	}

	public static class WorkoutState {
		public LoadState loadState = LoadState.UNKNOWN;

		public long workoutId;
		public int level;
		public long durationMillis;
		public long distanceMeters;
		public int avgHeartRate;
		public int maxHeartRate;
		public int restHeartRate;
		public String workoutType;
		public TrackStats hrmSample;
		public Integer cadenceValue;
		public Integer speedValue;

		/**
		 * Remember what is currently bound, so the level and type views are rebound only when the
		 * loaded values differ.
		 */
		public String shownType = null;
		public int shownLevel = -1;
	}
	public final WorkoutState state = new WorkoutState();

	/**
	 * Does nothing unless the parent is a StatisticsFragment whose view already exists.
	 */
	public static void setHeaderWorkoutText(WorkoutTeaserFragment self, int resId) {
		Fragment parent = self.getParentFragment();
		if (!(parent instanceof StatisticsFragment)) return;

		View root = parent.getView();
		if (root == null) return;

		TextView tv = root.findViewById(R.id.tvHeaderWorkout);
		if (tv != null) {
			tv.setText(resId);
		}
	}

	public ValueFormatter presenter;
	/**
	 * Set in onResume and cleared in onPause; refreshViews does nothing while it is false.
	 */
	public volatile boolean visible;

	public TextView[] valueViews;
	public TextView[] labelViews;
	public boolean headerShown;
	public Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.settings = MyWorkoutsApp.instance.createSettings();

		ensurePresenter();

		MyWorkoutsApp.instance.registerSyncObservers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.wo_detail_teaser, container, false);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		int len = VALUE_IDS.length;
		this.valueViews = new TextView[len];
		this.labelViews = new TextView[LABEL_IDS.length];
		// Both arrays are sized from tables of length 8, so one loop fills them together.
		for (int i = 0; i < len; ++i) {
			valueViews[i] = (TextView) view.findViewById(VALUE_IDS[i]);
			labelViews[i] = (TextView) view.findViewById(LABEL_IDS[i]);
		}

		View click = view.findViewById(R.id.wo_item);
		if (click != null) {
			click.setOnClickListener(onWorkoutClick);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		ensurePresenter();
	}

	public final void ensurePresenter() {

		if (this.context == null || this.settings == null) return;

		if (this.presenter == null) {
			this.presenter = new ValueFormatter(this.context, this.settings, this);
		}
	}

	public final View.OnClickListener onWorkoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// workoutId is meaningful only in state LAST, so clicks are ignored in any other
			// state.
			if (state.loadState != LoadState.LAST) {
				return;
			}
			Intent intent = new Intent(getActivity(), WorkoutViewActivity.class);
			Uri woUri = ContentUris.withAppendedId(Workouts.contentUriSlash, state.workoutId);
			intent.putExtra("vnd.android.cursor.item/vnd.org.myworkouts.provider.workout", woUri);
			startActivity(intent);
		}
	};

	/**
	 * Because the subscription is sticky, the last posted event is delivered right away when
	 * onResume registers.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onDataChangeEvent(WorkoutObserver.WorkoutChanged e) {
		// skip events that occurred *before* the last update
		if (e.timestamp > lastChangeTime) {
			state.loadState = LoadState.UNKNOWN;
			refreshViews();
		}
	}

	@Override
	public void onPause() {
		// Unregistered on pause and registered again on resume, so events are handled only while
		// the card is on screen.
		EventBus.getDefault().unregister(this);
		this.visible = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.visible = true;
		ensurePresenter();
		refreshViews();
		EventBus.getDefault().register(this);
	}

	public final void refreshViews() {
		if (!visible) return;

		// nothing loaded yet: load the latest workout in the background
		if (state.loadState == LoadState.UNKNOWN) {
			LatestWorkoutTask latest = new LatestWorkoutTask(this);
			// Returns without touching the views; the card is filled by a later refreshViews call
			// after the state has changed.
			latest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			return;
		}

		View root = this.getView();
		if (root == null) return;

		if (state.loadState == LoadState.NONE) {
			root.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			root.findViewById(R.id.wo_item).setVisibility(View.INVISIBLE);
			// Cleared so the next LAST refresh swaps the empty view back for the workout item.
			headerShown = false;
			return;
		}

		// Switching from the empty view to the workout item happens once after the empty view was shown.
		if (!headerShown) {
			root.findViewById(android.R.id.empty).setVisibility(View.GONE);
			root.findViewById(R.id.wo_item).setVisibility(View.VISIBLE);
			headerShown = true;
		}

		if (state.level != state.shownLevel) {
			presenter.bindZoneView(root.findViewById(R.id.wo_level),
					state.level);
			state.shownLevel = state.level;
		}
		this.updateTypeLabel();

		// Slots 0 and 1 are written at fixed positions, and pairs always start at column 2. Each
		// non-empty pair moves col on by one. Example: if the rest rate is empty, the max rate
		// lands in slot 2 instead of 3.
		setSingleValue(0, presenter.formatRelativeTime(state.durationMillis));
		setSingleValue(1, presenter.formatDuration(state.distanceMeters, false));
		int col = setPairValue(2, presenter.formatPositiveFloat(state.restHeartRate),
				presenter.getHeartRateUnit());
		col = setPairValue(col, presenter.formatPositiveFloat(state.maxHeartRate),
				presenter.context.getString(R.string.hr_unit_avg));
		col = setPairValue(col, presenter.formatInt(state.avgHeartRate),
				presenter.getEnergyUnit());
		final boolean useCadValue = (state.cadenceValue != null);
		if (useCadValue) {
			String[] value = presenter.formatDistance(state.cadenceValue);
			col = setPairValue(col, value[0], value[1]);
		}
		final boolean useSpeedValue = (state.speedValue != null);
		if (useSpeedValue) {
			col = setPairValue(col, presenter.formatIntegerValue(state.speedValue),
					presenter.getPowerUnit());
		}
		if (state.hrmSample != null) {
			// The sample supplies distance or a sample value only for slots that cadence or speed
			// did not already fill.
			if (!useCadValue) {
				String[] value = presenter.formatDistance(state.hrmSample.getDistance());
				col = setPairValue(col, value[0], value[1]);
			}
			if (!useSpeedValue) {
				col = setPairValue(col, presenter.formatSampleValue(state.hrmSample),
						presenter.getPowerUnit());
			}
		}
		// Clears the unused trailing slots so text from an earlier workout does not remain.
		for (int i = col; i < VALUE_IDS.length; ++i) {
			if (valueViews[i] != null) {
				valueViews[i].setText("");
			}
			if (labelViews[i] != null) {
				labelViews[i].setText("");
			}
		}
	}

	/**
	 * A column past 7 or empty text writes nothing and returns col unchanged.
	 */
	public final int setSingleValue(int col, CharSequence text) {
		if (col >= VALUE_IDS.length) {
			return col;
		}
		if (TextUtils.isEmpty(text)) {
			return col;
		}
		valueViews[col].setText(text);
		return col + 1;
	}

	public final int setPairValue(int col, CharSequence value, CharSequence unit) {
		if (col >= VALUE_IDS.length) {
			return col;
		}
		// "--" counts as absent, so the next value takes this slot.
		if (TextUtils.isEmpty(value) || "--".equals(value.toString())) {
			return col;
		}
		if (valueViews[col] != null) {
			valueViews[col].setText(value);
		}
		if (labelViews[col] != null) {
			labelViews[col].setText(unit);
		}
		return col + 1;
	}

	public final void updateTypeLabel() {
		View root = getView();
		String text = state.workoutType;
		// Rebinds only when the presenter reports loading and the type differs from the one
		// already shown.
		if (root == null || presenter == null || !presenter.loading
				|| text == null || text.equals(state.shownType)) {
			return;
		}
		presenter.bindSensorView(root.findViewById(R.id.wo_type), text);
		state.shownType = text;
	}

	@Override
	public void onRefresh() {
		updateTypeLabel();
	}
}
