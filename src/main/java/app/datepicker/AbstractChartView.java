/*
 * Base class for chart views. Both constructors call initPaints, which creates the background, bar
 * and fill paints and the zone color helper that subclasses draw with. onMeasure always takes the
 * full width it is offered. It picks the height from a minimum that comes from the view's own
 * minimum height when that is positive, and otherwise from the subclass's getSupportMinimumHeight.
 * drawCenteredText is a helper that subclasses can use to center a label in the measured area.
 */
package app.datepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import app.device.DeviceInfo;
import app.workout.support.ZoneColors;

public abstract class AbstractChartView extends View {

    public static final int COLOR_DARK = Color.rgb(38, 38, 38);
    public static final int COLOR_GREY = Color.rgb(86, 86, 86);

    public Paint barPaint;
    public Paint backgroundPaint;

    public ZoneColors valueFormatter;
    public Paint fillPaint;
    public Paint secondaryPaint;

    public AbstractChartView(Context context) {
        super(context);
        initPaints();
    }

    public AbstractChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    /**
     * The text is centered using its measured bounds: x = (width - textWidth) / 2 and baseline y =
     * (height + textHeight) / 2. For a 200×100 view and 80×20 bounds, x = 60 and y = 60. The view
     * must already be measured, or both sizes are 0.
     */
    public void drawCenteredText(Canvas canvas, final String text, final Paint paint) {
        final int viewHeight = getMeasuredHeight();
        final int viewWidth = getMeasuredWidth();
        final Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        final float x = (viewWidth - textBounds.width()) / 2.0f;
        final float y = (viewHeight + textBounds.height()) / 2.0f;
        canvas.drawText(text, x, y, paint);
    }


    public abstract float getSupportMinimumHeight();


    /**
     * getMinimumHeight only exists from Jelly Bean on, so older devices always use the subclass
     * value. Newer devices prefer a positive minimum set on the view and fall back to the subclass
     * value when it is 0.
     */
    @SuppressLint("NewApi")
    private float getInternalMinimumHeight() {
        if (DeviceInfo.isSdkBelow(Build.VERSION_CODES.JELLY_BEAN)) {
            return getSupportMinimumHeight();
        }

        final float minHeight = getMinimumHeight();
        if (minHeight > 0) {
            return minHeight;
        }

        return getSupportMinimumHeight();
    }

    /**
     * Called from both constructors, so the paints exist before the first draw. The bar text size
     * is given in dp (14) and converted to pixels for this context.
     */
    public final void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(COLOR_DARK);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(Color.GREEN);
        barPaint.setTextSize(i.v.v.dpToPx(14, getContext()));

        valueFormatter = new ZoneColors(getContext());

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(0);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The float minimum is truncated to int. Every branch below sizes the height against it.
        final int minHeight = (int) getInternalMinimumHeight();

        int height = heightSize;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.UNSPECIFIED:
                // With no height constraint, the view takes exactly its minimum. For example, a
                // minimum of 200 gives a height of 200.
                height = minHeight;
                break;
            case MeasureSpec.AT_MOST:
                /* Don't grow beyond one and a half times the min height */
                final double maxHeight = minHeight * 1.5;
                // With a minimum of 200, the cap is 300. An offer of 400 becomes 300, while an
                // offer of 250 is kept as is.
                if (heightSize > maxHeight) {
                    height = (int) maxHeight;
                }
                break;
            default:
                if (heightSize > minHeight * 100) {
                    height = (int) (minHeight * 1.5);
                }
                break;
        }
        setMeasuredDimension(widthSize, height);
    }


}
