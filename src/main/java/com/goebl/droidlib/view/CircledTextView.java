/*
 * Draws a filled, outlined circle behind the TextView's text, centered in the view and sized to
 * its shorter side. setBorderColor gives the fill the passed color and the outline v.borderColor's
 * result for it. The circle is painted before super.onDraw, so the text stays on top.
 */
package com.goebl.droidlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import i.v.v;

public class CircledTextView extends AppCompatTextView {
  public Paint fillPaint;
  public Paint strokePaint;
  public float density;
  public float inset;

  public CircledTextView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);

    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(4f);

    density = context.getResources().getDisplayMetrics().density;
    inset = 2f * density;
  }

  @Override
  public void onDraw(Canvas canvas) {
    float height = getMeasuredHeight();
    float width = getMeasuredWidth();
    // The radius fits the shorter side less the 2 dp inset. For example, a 100x60 px view at
    // density 2 gives 30 - 4 = 26 px around the center (50, 30).
    float radius = (Math.min(height, width) / 2f) - inset;

    canvas.drawCircle(width / 2f, height / 2f, radius, fillPaint);
    canvas.drawCircle(width / 2f, height / 2f, radius, strokePaint);

    super.onDraw(canvas);
  }

  public void setBorderColor(int color) {
    fillPaint.setColor(color);
    strokePaint.setColor(v.borderColor(color));
  }
}
