package com.cyvevia.gpstoolkit.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the arc from the start heading to the current heading, the shorter way round, with 0°
 * at the top and angles growing clockwise.
 */
public class ArcView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float startAngle;
    /**
     * Signed degrees in -180..180, positive clockwise.
     */
    private float sweepAngle;

    public ArcView(Context context) {
        super(context);
        init();
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#f52d08"));
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setAngles(float startAngle, float currentAngle) {
        this.startAngle = startAngle;
        sweepAngle = ((currentAngle - startAngle) % 360 + 540) % 360 - 180;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float inset = paint.getStrokeWidth();
        float left = (getWidth() - size) / 2 + inset, top = (getHeight() - size) / 2 + inset;
        oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        // The canvas counts from 3 o'clock, headings from 12 o'clock.
        canvas.drawArc(oval, startAngle - 90, sweepAngle, false, paint);
    }
}
