/*
 * Draws a horizontal bar split into heart-rate zone segments, each as wide as its share of the
 * histogram total, then labels three zone groups with their percentage. The histogram comes from
 * setZoneStatistic when one was set. Otherwise each draw builds one from the recorder's live
 * heart-rate history, and a no-data message appears when none is available.
 */
package com.goebl.myworkouts.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import app.data.Sample;
import app.data.SampleHistogram;
import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.WorkoutRecorder;
import app.datepicker.AbstractChartView;

import org.myworkouts.R;

/**
 * Shows a colored Bar with 9 (or less) different blocks for each training zone
 */
public class ZoneStatisticView extends AbstractChartView {

	/**
	 * Reused on every draw to measure the label text.
	 */
	public Rect textBounds;
	public SampleHistogram zoneStatistic;

	/**
	 * When false the canvas is not filled, so whatever lies behind the view shows through.
	 */
	public boolean drawBackground = true;

	public ZoneStatisticView(Context ctx, AttributeSet aset) {
		super(ctx, aset);
		barPaint.setTextSize(getResources().getDimension(R.dimen.SmallFontSize));
		textBounds = new Rect();
	}

	@Override public float getSupportMinimumHeight() {
		return getResources().getDimension(R.dimen.zone_stat_height);
	}

	@SuppressLint("DefaultLocale")
	@Override public void onDraw(Canvas canvas) {
		final int h = getMeasuredHeight();
		final int w = getMeasuredWidth();
		if (drawBackground) {
			canvas.drawColor(COLOR_DARK);
		}
		SampleHistogram sh = getZoneStatistic(); // 9 zones (HR)
		if (sh == null) {
			drawCenteredText(canvas, getResources().getString(R.string.noSampleData), barPaint);
		} else {
			float offset = 0;
			// Example: width 400 and total 200; a zone of length 50 gets 50/200*400 = 100 px, and
			// the next zone starts at offset 100. Empty zones take no width.
			for (int zone = 0; zone < 9; zone++) {  // let's hope theres no code change to 9 base zones
				long val = sh.buckets[zone] != null ? sh.buckets[zone].length : 0;
				if (val > 0) {
					float pc = val;
					pc /= sh.total;
					pc *= w;  // display pixel
					fillPaint.setColor(valueFormatter.zoneColors[zone]);
					canvas.drawRect(offset, 0, offset + pc, h, fillPaint);
					offset += pc;
				}
			}
			offset = 0;
			// The groups restart at offset 0. Example: a group of length 50 out of 200 gives "25%"
			// and a width of 100 px, and the label is drawn centered only if its text is narrower
			// than 100 px.
			for (int i = 0; i < 3; i++) {  // let's hope there's no code change to 3 super zones
				Sample s = sh.groups[i];
				long t = s != null ? s.length : 0;
				if (t > 0) {
					float pc = 100.0f * t / sh.total;  // percent
					String str = String.format("%4.0f", pc).trim() + "%";
					barPaint.getTextBounds(str, 0, str.length(), textBounds);
					float ler = w * pc;
					ler /= 100.0f;  // display pixel
					if (textBounds.width() < ler) {
						barPaint.setColor(valueFormatter.coarseZoneTextColors[i]);
						canvas.drawText(str, offset + (ler - textBounds.width()) / 2, (h + textBounds.height()) / 2, barPaint);
					}
					offset += ler;
				}
			}
		}
	}

	/**
	 * A histogram set by the caller takes precedence. Otherwise the live HRM buckets are copied
	 * into a new array for a fresh histogram; the result is null when there is no widget or no
	 * tail sample yet.
	 */
	private SampleHistogram getZoneStatistic() {
		if (zoneStatistic != null) {
			return zoneStatistic;
		}
		SampleHistory widget = WorkoutRecorder.instance.getWidget(SensorType2.HRM);
		if (widget == null) {
			return null;
		}
		if (widget.tailSample == null) {
			return null;
		}
		long[] buckets = new long[widget.buckets.length];
		widget.copyBuckets(buckets);
		return new SampleHistogram(buckets, widget.rangeBounds, 0);
	}

	public void setZoneStatistic(SampleHistogram hubba) {
		this.zoneStatistic = hubba;
	}

}
