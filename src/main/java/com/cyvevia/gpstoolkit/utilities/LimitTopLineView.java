/*
 * Draws a red outline along the bottom of the view with a triangular peak that rises to the top
 * edge, centred over a span set by setXAndWidth. Line width and the bottom inset are both 2dp,
 * converted to pixels through AppManager.
 */
package com.cyvevia.gpstoolkit.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LimitTopLineView extends View {

    private Paint paint;
    private float width;
    private float x;

    public LimitTopLineView(Context context) {
        super(context);
        init();
    }

    public LimitTopLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LimitTopLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#f52d08"));
        paint.setStrokeWidth(AppManager.getInstance().pxFromDp(2));
    }

    /**
     * Stores the span the peak sits over and invalidates so the peak moves on the next draw.
     */
    public void setXAndWidth(float x, float width){
        this.x = x;
        this.width = width;

        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        float space = AppManager.getInstance().pxFromDp(2);
        float bottom = getHeight() - space;
        float right = getWidth();
        float centerX = x + width/2;
        // The peak's sides reach as far sideways as the peak is tall, giving 45-degree slopes;
        // e.g. bottom=36, x=100, width=50 puts the peak at 125 and its base at 89 and 161.
        float leftNeighbor = centerX - bottom;
        float rightNeighbor = centerX + bottom;

        canvas.drawLine(0, bottom, leftNeighbor, bottom,  paint);
        canvas.drawLine(leftNeighbor, bottom, centerX, 0,  paint);
        canvas.drawLine(centerX, 0, rightNeighbor, bottom,  paint);
        canvas.drawLine(rightNeighbor, bottom, right, bottom,  paint);

    }
}
