/*
 * Draws a filled rounded rectangle with an outline behind the TextView's own text. setBorderColor
 * gives the fill the passed color and the outline the color v.borderColor returns for it. onDraw
 * paints the fill, then the outline, then calls super, so the text lands on top.
 */
package com.goebl.droidlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import i.v.v;

public class BorderedTextView extends AppCompatTextView {
  public Paint fillPaint;
  public Paint strokePaint;

  public final RectF bounds = new RectF();
  public float density;

  public BorderedTextView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);

    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(4f);

    density = context.getResources().getDisplayMetrics().density;
  }

  @Override
  public void onDraw(Canvas canvas) {
    float twoDp = 2f * density;
    // Insets the shape 2 dp on each side. For example, density 2 in a 100x40 px view gives the
    // rect (4, 4, 96, 36) with 16 px corner radii.
    bounds.set(twoDp, twoDp, getMeasuredWidth() - twoDp, getMeasuredHeight() - twoDp);
    float eightDp = 8f * density;
    canvas.drawRoundRect(bounds, eightDp, eightDp, fillPaint);
    canvas.drawRoundRect(bounds, eightDp, eightDp, strokePaint);
    super.onDraw(canvas);
  }

  public void setBorderColor(int color) {
    fillPaint.setColor(color);
    strokePaint.setColor(v.borderColor(color));
  }
}
