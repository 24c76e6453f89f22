/*
 * Extends a circled text view with two overlays drawn around the parent's own drawing. First, a
 * horizontal marker is placed at a height set by currentPct, where 1 is the top and 0 the bottom.
 * The marker is hidden while currentPct is NaN. Second, when a workoutLevel is set, its hrTil
 * value is printed near the top and its hrFrom value near the bottom. The marker is green in the
 * middle band and red at 0.2 or below or at 0.8 or above. While red it is shown only on every
 * other draw, so it blinks only as often as the view is redrawn.
 */
package com.goebl.myworkouts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import app.data.HrZone;

import com.goebl.droidlib.view.CircledTextView;

import i.v.v;

public class LevelTextView extends CircledTextView {

    public final Rect textBounds = new Rect();

    public Paint fillPaint2;
    public float markerHeight;
    public float markerCenterOffset;

    public float currentPct;
    public boolean flashOn;

    public HrZone workoutLevel;
    public Paint textPaint;
    public float textPadding;

    public LevelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint2.setStyle(Paint.Style.FILL);
        fillPaint2.setColor(Color.GREEN);
        markerHeight = 8 * density;
        markerCenterOffset = markerHeight / 2;
        // NaN until setCurrentPct is called, which makes onDraw skip the marker entirely.
        currentPct = Float.NaN;
        flashOn = true;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(v.dpToPx(12, getContext()));
        textPadding = v.dpToPx(7, getContext());
    }

    @Override
    public void onDraw(Canvas canvas) {
        // draw marker
        if (!Float.isNaN(currentPct)) {
            final float height = getMeasuredHeight();
            final float width = getMeasuredWidth();
            // With density 2 the marker is 16 px tall and the offset 8 px; in a 200 px view a
            // value of 0.5 gives y = 0.5 * 192 = 96, and the clamps below keep values outside 0..1
            // inside the view.
            float y = (1.0f - currentPct) * (height - markerCenterOffset);
            if (y < 0) {
                y = 0;
            } else if (y > height - markerHeight) {
                y = height - markerHeight;
            }
            if (currentPct <= 0.2 || currentPct >= 0.8) {
                fillPaint2.setColor(Color.RED);
                // Flips on each draw while out of range, so the red marker is drawn on every
                // second frame.
                flashOn = !flashOn; // toggle
            } else {
                fillPaint2.setColor(Color.GREEN);
                flashOn = true;
            }
            if (flashOn) {
                canvas.drawRect(0, y, width, y + markerHeight, fillPaint2);
            }
        }

        // The parent draws after the marker so its circle and text appear on top of it.
        super.onDraw(canvas);

        // draw range text
        if (workoutLevel != null) {
            final float height = getMeasuredHeight(); // view height
            final float width = getMeasuredWidth(); // view width
            textPaint.setColor(getCurrentTextColor());

            String tilText = String.valueOf(workoutLevel.hrTil);
            textPaint.getTextBounds(tilText, 0, tilText.length(), textBounds);
            // Baseline at inset plus padding plus text height puts the top of the text one padding
            // below the inset; the lower text's baseline sits the same distance above the bottom.
            canvas.drawText(tilText, (width - textBounds.width()) / 2.0f, inset + textPadding + textBounds.height(), textPaint);

            String fromText = String.valueOf(workoutLevel.hrFrom);
            textPaint.getTextBounds(fromText, 0, fromText.length(), textBounds);
            canvas.drawText(fromText, (width - textBounds.width()) / 2.0f, height - inset - textPadding, textPaint);
        }
    }

    public void setCurrentPct(float currentPct) {
        this.currentPct = currentPct;
    }

    public void setWorkoutLevel(HrZone workoutLevel) {
        this.workoutLevel = workoutLevel;
    }
}
