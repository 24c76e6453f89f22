/*
 * Shows the entries of EventLog.DEFAULT in a list and keeps it current while the screen is in the
 * foreground. onCreate fills the list once. onResume sets resumed and schedules refreshTask, which
 * rebuilds the adapter only when the log holds an entry newer than lastSeenTimestamp and then
 * posts itself again one second later. onPause clears the flag and removes pending callbacks,
 * which ends that loop.
 */
package com.goebl.droidlib.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.AnalyticsTracker;
import app.log.EventLog;
import app.log.LogEntry;
import app.device.AppScreen;

import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.myworkouts.R;

public class DiagnosisActivity extends FragmentActivity {

	public ListView listView;

	public final Handler handler = new Handler();

	public boolean resumed;

	/**
	 * Time in millis of allItems[0] at the last refresh. It stays 0 until a non-empty list has
	 * been shown, so any log timestamp above 0 forces a reload.
	 */
	public long lastSeenTimestamp;

	/**
	 * Renders one row per LogEntry from the array it was built with. The super constructor is
	 * given tvMessage as the text view id, and getView builds a new row on every call.
	 */
	public static class DiagnosisAdapter extends ArrayAdapter<LogEntry> {

		public final Context context;
		public final LogEntry[] entries;

		public DiagnosisAdapter(Context context, LogEntry[] entries) {

			super(context, R.layout.diagnosis_list_item, R.id.tvMessage, entries);
			this.context = context;
			this.entries = entries;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.diagnosis_list_item, parent, false);

			TextView timestampView = (TextView) rowView.findViewById(R.id.tvTimestamp);
			TextView messageView = (TextView) rowView.findViewById(R.id.tvMessage);
			ImageView severityIcon = (ImageView) rowView.findViewById(R.id.severity_icon);

			LogEntry entry = entries[position];

			messageView.setText(entry.message);
			// Only the time of day is shown, in the default time zone; an entry logged at
			// 14:03:07.250 local time reads "14:03:07.250".
			timestampView.setText(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(entry.timeMillis)));

			// Levels other than INFO, WARN and ERROR keep whatever icon the row layout sets.
			switch (entry.level) {
				case INFO:
					severityIcon.setImageResource(R.drawable.action_about_colored);
					break;
				case WARN:
					severityIcon.setImageResource(R.drawable.alerts_and_states_warning_colored);
					break;
				case ERROR:
					severityIcon.setImageResource(R.drawable.alerts_and_states_error_colored);
					break;
			}

			return rowView;
		}
	}

	/**
	 * The resumed check comes first so that a run still queued after onPause returns without
	 * reposting itself.
	 */
	public final Runnable refreshTask = new Runnable() {
		@Override public void run() {

			if (!resumed) {
				return;
			}

			// For example, with lastSeenTimestamp at 1000 and a last log timestamp of 1500 the
			// list is rebuilt; with equal values nothing changes.
			if (lastSeenTimestamp < EventLog.DEFAULT.getLastTimestamp()) {
				refreshList();
			}

			// Reposting from inside run keeps the one-second loop going until onPause removes the
			// callback.
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Replaces the adapter with a new one over a fresh array from the log, so new entries appear
	 * only through this method.
	 */
	public final void refreshList() {

		LogEntry[] allItems = EventLog.DEFAULT.getAllItems();

		DiagnosisAdapter adapter = new DiagnosisAdapter(this, allItems);
		listView.setAdapter(adapter);

		// An empty log leaves lastSeenTimestamp unchanged and the layout's empty view is shown
		// instead.
		if (allItems.length > 0) {
			// Set the most recent timestamp (first entry can be assumed to be the most recent)
			lastSeenTimestamp = allItems[0].timeMillis;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_content);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));

		// Fills the list right away; otherwise it would stay empty until the first tick after
		// onResume.
		refreshList();

		AnalyticsTracker.getInstance().sendEvent(AppScreen.Diagnosis);
	}

	@Override
	public void onPause() {

		super.onPause();
		resumed = false;
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public void onResume() {

		super.onResume();
		resumed = true;
		// The first check runs one second after resuming, not immediately.
		handler.postDelayed(refreshTask, 1000);
	}
}
