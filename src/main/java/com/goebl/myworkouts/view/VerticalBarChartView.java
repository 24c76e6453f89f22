/*
 * Draws a row of vertical bars for an array of BarChartEntry; each bar is a round-capped line
 * whose stroke width is the bar width. layoutBars derives bar width and gap from the XML starting
 * values and layoutMode, and runs on every size change and new data. updateScale picks the
 * percentage that maps to full height. restartAnimation resets the animation clock. onDraw chooses
 * which bars fit, shifts them by the layout offset, grows them with an accelerate-decelerate curve
 * over animationDuration after an optional delay, and keeps invalidating itself until the
 * animation ends. Value texts inside bars appear only after that, and labels are drawn under the
 * bars when labelTextSize is positive.
 */
package com.goebl.myworkouts.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.res.ResourcesCompat;

import kotlin.jvm.internal.Intrinsics;

import org.myworkouts.R;

/**
 * A bar chart view that draws one or more vertical bars.
 */
public final class VerticalBarChartView extends View {

    /**
     * Defaults to 4; values other than 0 to 4 make onDraw throw IllegalStateException once there
     * is data to draw.
     */
    public final int layoutMode;
    public final float labelTextSize;
    public final float valueTextSize;
    /**
     * Raw XML values; layoutBars restarts from these each time so repeated layouts do not compound
     * scaling.
     */
    public final float initialBarGap;
    public final float initialBarWidth;
    public final AccelerateDecelerateInterpolator interpolator;

    public final Paint titlePaint;
    public final Paint valuePaint;
    public final Paint labelPaint;
    public final Paint lastLabelPaint;
    public final Paint barPaint;

    /**
     * Elapsed animation time in milliseconds; negative while the start delay runs.
     */
    public long animOffset;
    /**
     * Time of the last animation frame; onDraw adds the time since then to animOffset.
     */
    public long animStartMillis;
    public BarChartEntry[] chartData;
    public float barGap;
    public float barWidth;
    public int animationDuration;
    public int animationDelay;
    /**
     * The percentage that reaches full bar height; set by updateScale to a value between 0.5 and
     * 1.5.
     */
    public float maxValue;

    /**
     * Used for entries whose color is 0.
     */
    public final int defaultColor;

    {
        // === default value ===
        chartData = new BarChartEntry[0];
        maxValue = 1.0F;
        animationDuration = 1500;
        // Defaults that the styled attributes in the constructor can override.
        animationDelay = 1000;
    }

    public VerticalBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Explicit null checks throw a NullPointerException naming the parameter instead of
        // failing later.
        if (context == null) {
            Intrinsics.throwJavaNpe("context");
            throw null;
        } else {
            if (attrs == null) {
                Intrinsics.throwJavaNpe("attrs");
                throw null;
            } else {
                // Flag 1 is anti-aliasing, used for all five paints.
                Paint paint = new Paint(1);
                paint.setColor(Color.rgb( 86,  86,  86));

                this.titlePaint = paint;
                this.interpolator = new AccelerateDecelerateInterpolator(context, attrs);
                paint = new Paint(1);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                // Round caps extend each line by half the bar width at both ends, which is why
                // onDraw reserves one bar width of height and starts bars half a width in.
                paint.setStrokeCap(Paint.Cap.ROUND);


                this.barPaint = paint;
                paint = new Paint(1);
                // -1 is opaque white.
                paint.setColor(-1);


                this.valuePaint = paint;
                paint = new Paint(1);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(ResourcesCompat.getColor(context.getResources(), R.color.grey, context.getTheme()));

                this.labelPaint = paint;
                paint = new Paint(1);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(-1);


                this.lastLabelPaint = paint;
                TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VerticalBarChartView, 0, 0);
                this.defaultColor = typedArray.getInteger(R.styleable.VerticalBarChartView_defaultBarColor, Color.GRAY);
                this.initialBarWidth = typedArray.getDimension(R.styleable.VerticalBarChartView_barWidth, 10.0F);
                this.initialBarGap = typedArray.getDimension(R.styleable.VerticalBarChartView_barGap, 6.0F);
                this.layoutMode = typedArray.getInteger(R.styleable.VerticalBarChartView_barLayoutMode, 4);
                this.valueTextSize = typedArray.getDimension(R.styleable.VerticalBarChartView_valueTextSize, 20.0F);
                // A label size of 0 switches bottom labels off and leaves no room for them.
                this.labelTextSize = typedArray.getDimension(R.styleable.VerticalBarChartView_labelTextSize, 0.0F);
                titlePaint.setTextSize(typedArray.getDimension(R.styleable.VerticalBarChartView_barChartTitleSize, 40.0F));
                this.animationDuration = typedArray.getInteger(R.styleable.VerticalBarChartView_animationDuration, this.animationDuration);
                this.animationDelay = typedArray.getInteger(R.styleable.VerticalBarChartView_animationDelay, this.animationDelay);
                typedArray.recycle();
                this.valuePaint.setTextSize(this.valueTextSize);
                this.lastLabelPaint.setTextSize(this.labelTextSize);
                this.labelPaint.setTextSize(this.labelTextSize);
                this.updateScale();
                // The first animation includes the start delay, unlike later data updates.
                this.restartAnimation(true);
            }
        }
    }

    private final int getInnerHeight() {
        return this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom();
    }

    private final int getInnerWidth() {
        return this.getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight();
    }

    public final void layoutBars() {
        // With no data the width and gap keep their old values; onDraw returns early in that case
        // anyway.
        if (this.chartData.length == 0) {
        } else {
            this.barGap = this.initialBarGap;
            this.barWidth = this.initialBarWidth;
            int mode = this.layoutMode;
            // modes 3 and 4 fit the bars into the available width
            if (mode == 3 || mode == 4) {
                float availableWidth = (float)this.getInnerWidth();
                int count = this.chartData.length;
                float startWidth = this.barWidth;
                float startGap = this.barGap;
                // Width of bars plus inner gaps, e.g. 5 bars of 10 px with 6 px gaps need 5 * 16 -
                // 6 = 74 px.
                float totalWidth = (startWidth + startGap) * (float)count - startGap;
                if (this.layoutMode == 3) {
                    // scale bars and gaps together
                    if (totalWidth < availableWidth) {
                        // Growth is capped at double: 74 px in 200 px gives factor 2, so bars
                        // become 20 px and gaps 12 px, filling 148 px.
                        float factor = Math.min(availableWidth / totalWidth, 2.0F);
                        this.barWidth *= factor;
                        this.barGap *= factor;
                    } else if (totalWidth > availableWidth) {
                        float factor = availableWidth / totalWidth;
                        // Shrinking keeps bars at least 2 px and gaps at least 1 px, so many bars
                        // can still overflow; mode 3 draws them all regardless.
                        this.barWidth = Math.max(2.0F, startWidth * factor);
                        this.barGap = Math.max(1.0F, this.barGap * factor);
                    }
                } else if (this.layoutMode == 4) {
                    // only the gaps change
                    if (totalWidth < availableWidth) {
                        // Spare width is spread over the gaps: 126 spare px over 4 gaps adds 31.5,
                        // giving 37.5 px gaps; Math.max avoids dividing by zero for a single bar.
                        this.barGap = (availableWidth - totalWidth) / Math.max(1, count - 1) + startGap;
                    } else if (totalWidth > availableWidth) {
                        // Gaps shrink to no less than 1 px; if bars still overflow, onDraw drops
                        // the leading ones.
                        this.barGap = startGap - (totalWidth - availableWidth) / Math.max(1, count - 1);
                        if (this.barGap < 1.0F) {
                            this.barGap = 1.0F;
                        }
                    }
                }
            }

            this.barPaint.setStrokeWidth(this.barWidth);
        }
    }


    public final void restartAnimation(boolean animAll) {
        // A negative offset holds the bars at zero for animationDelay ms before they grow; with
        // false they grow at once.
        this.animOffset = animAll ? (long)(-this.animationDelay) : 0;
        this.animStartMillis = System.currentTimeMillis();
    }

    public final void updateScale() {
        // Starting at 0.5 keeps small values from filling the height: a top value of 0.3 draws at
        // 60%; the 1.5 cap clips taller values at full height.
        float maxValue = 0.5F;
        BarChartEntry[] chartData = this.chartData;
        int len = chartData.length;

        for(int i = 0; i < len; ++i) {
            BarChartEntry bar = chartData[i];
            maxValue = Math.max(maxValue, bar.percentage);
        }

        this.maxValue = Math.min(1.5F, maxValue);
    }

    public final int getAnimationDuration() {
        return this.animationDuration;
    }

    public final BarChartEntry[] getChartData() {
        return this.chartData;
    }

    public final Paint getPaint() {
        return this.barPaint;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            Intrinsics.throwJavaNpe("canvas");
            throw null;
        } else {
            super.onDraw(canvas);
            if (this.chartData.length == 0)
             return;

            // Time since the previous frame, added to animOffset at the end of the draw.
            long allAnims = System.currentTimeMillis() - this.animStartMillis;
            int innerWidth = this.getInnerWidth();
            float barStep = this.barWidth + this.barGap;
            int visibleBars;
            int firstVisibleBar;
            if (this.layoutMode != 3) {
                // show only the bars that fit, dropping the first ones
                float fittingBars = (float) Math.floor((innerWidth + this.barGap) / barStep);
                // NaN arises only when both the width-plus-gap and the step are zero.
                if (Float.isNaN(fittingBars)) {
                    throw new IllegalArgumentException("Cannot round NaN value.");
                }
                int maxBars = Math.round(fittingBars);
                if (this.chartData.length <= maxBars) {
                    firstVisibleBar = 0;
                } else {
                    firstVisibleBar = this.chartData.length - maxBars;
                }
                visibleBars = this.chartData.length - firstVisibleBar;
            } else {

                visibleBars = chartData.length;
                firstVisibleBar = 0;
            }

            float totalWidth = visibleBars * barStep - this.barGap;
            float halfBarWidth = this.barWidth / 2;
            // horizontal offset: 0 start, 1 end, 2 centered, 3 and 4 fill
            float offsetX;
            int mode = this.layoutMode;
            if (mode != 0) {
                if (mode == 1) {
                    offsetX = (float) innerWidth - totalWidth;
                } else if (mode == 2) {
                    offsetX = ((float) innerWidth - totalWidth) / 2;
                } else {
                    if (mode != 3 && mode != 4) {
                        throw new IllegalStateException();
                    }
                    offsetX = 0.0F;
                }
            } else {
                offsetX = 0.0F;
            }

            // All later coordinates are relative to the padded content area shifted by the layout
            // offset.
            canvas.translate(offsetX + this.getPaddingLeft(), this.getPaddingTop());

            float interPolVal;
            if (this.animationDuration > 0) {
                // Progress is clamped to 0..1, so during the start delay it stays 0 and all bars
                // show as dots; a duration of 0 or less shows full bars immediately.
                interPolVal = this.interpolator.getInterpolation(Math.min(Math.max((float)this.animOffset / (float)this.animationDuration, 0.0F), 1.0F));
            } else {
                interPolVal = 1.0F;
            }

            // Subtracts one bar width for the two half caps, plus the label size and 24 px when
            // labels are shown.
            float maxBarHeight = (float)this.getInnerHeight() - this.barWidth;
            maxBarHeight -= this.labelTextSize > 0.0F ? this.labelTextSize + 24.0F : 0.0F;
            float baseY = halfBarWidth + maxBarHeight;
            int length = this.chartData.length;

            for (int i = firstVisibleBar; i < length; i++) {
                BarChartEntry entry = this.chartData[i];
                // Center of the bar, counted from the first visible bar.
                float x = (float)(i - firstVisibleBar) * barStep + halfBarWidth;
                int color = entry.color;
                if (color == 0) {
                    color = this.defaultColor;
                }

                this.barPaint.setColor(color);
                // With maxValue 1, percentage 0.5, full progress and 200 px available, the bar is
                // 100 px; values above maxValue are clipped at full height.
                float barHeight = Math.min(entry.percentage * interPolVal, this.maxValue) / this.maxValue * maxBarHeight;
                if (barHeight > 0.0F) {
                    canvas.drawLine(x, baseY, x, baseY - barHeight, this.barPaint);
                    // Value text appears only once the animation has run its full duration,
                    // rotated to read upward along the bar from its base.
                    if (this.animOffset >= this.animationDuration && entry.text != null) {
                        canvas.save();
                        canvas.translate(x, baseY);
                        canvas.rotate(-90.0F);
                        this.valuePaint.setColor(entry.textColor);
                        canvas.drawText(entry.text, this.barWidth * -0.2F, this.valueTextSize * 0.35F, this.valuePaint);
                        canvas.restore();
                    }
                } else {
                    // A zero-height entry is shown as a filled dot one bar width across, so every
                    // entry stays visible.
                    canvas.drawCircle(x, baseY, halfBarWidth, this.barPaint);
                }

                if (this.labelTextSize > 0.0F) {
                    Paint labelTextPaint;
                    // The last entry's label uses the white paint, the others the grey one.
                    if (i == this.chartData.length - 1) {
                        labelTextPaint = this.lastLabelPaint;
                    } else {
                        labelTextPaint = this.labelPaint;
                    }

                    // Label baselines sit at the very bottom of the view, inside the space
                    // reserved above.
                    canvas.drawText(entry.label, x, (float)this.getMeasuredHeight(), labelTextPaint);
                }
            }

            // Advances the clock by the frame time and requests another draw until the animation
            // has run its full duration.
            if (this.animOffset < this.animationDuration) {
                this.animOffset += (long)((int)allAnims);
                this.animStartMillis = System.currentTimeMillis();
                this.invalidate();
            }

        }
    }

    @Override
    public void onSizeChanged(int width, int height, int
            oldWidth, int oldHeight) {
        // Bar sizes depend on the measured width, so they are recomputed whenever it changes.
        this.layoutBars();
    }

    public final void setAnimationDuration(int duration) {
        this.animationDuration = duration;
    }

    public final void setChartData(VerticalBarChartView.BarChartEntry[] value) {
        if (value == null) {
            Intrinsics.throwJavaNpe("value");
            throw null;
        } else {
            // Keeps the caller's array, then recomputes layout and scale and restarts the
            // animation without the start delay.
            this.chartData = value;
            this.layoutBars();
            this.updateScale();
            this.restartAnimation(false);
            this.invalidate();
            this.requestLayout();
        }
    }

    /**
     * One bar: its height as a fraction of maxValue, its color (0 means the view default),
     * optional value text and its color, and a required label; equals and hashCode compare all
     * five fields.
     */
    public static final class BarChartEntry {
        public final float percentage;
        public final int color;
        public final String text;
        public final int textColor;
        public final String label;

        public BarChartEntry(float percentage, int color, String text, int textColor, String label) {
            if (label == null) {
                Intrinsics.throwJavaNpe("label");
                throw null;
            } else {
                this.percentage = percentage;
                this.color = color;
                this.text = text;
                this.textColor = textColor;
                this.label = label;
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof BarChartEntry) {
                    VerticalBarChartView.BarChartEntry entry = (VerticalBarChartView.BarChartEntry)other;
                    // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
                    if (Float.compare(this.percentage, entry.percentage) == 0 && this.color == entry.color && Intrinsics.areEqual(this.text, entry.text) && this.textColor == entry.textColor && Intrinsics.areEqual(this.label, entry.label)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            int percentageBits = Float.floatToIntBits(this.percentage);
            int colorValue = this.color;
            String value = this.text;
            int labelHash = 0;
            int textHash;
            if (value != null) {
                textHash = value.hashCode();
            } else {
                textHash = 0;
            }

            value = this.label;
            if (value != null) {
                labelHash = value.hashCode();
            }

            // Combines the same five fields as equals with multiplier 31, with null texts counting
            // as 0.
            return (((percentageBits * 31 + colorValue) * 31 + textHash) * 31 + this.textColor) * 31 + labelHash;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("BarChartEntry(percentage=").append(this.percentage);
            builder.append(", color=").append(this.color);
            builder.append(", text=").append(this.text);
            builder.append(", textColor=").append(this.textColor);
            builder.append(", label=").append(this.label);
            builder.append(")");
            return builder.toString();
        }
    }
}
