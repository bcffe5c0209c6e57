/*
 * Draws a centred target image, sized to one fifth of the view's width, and unless target-only
 * mode is on, a square grid around it whose lines pass through the target's edges. Toggling the
 * mode through the setter or toggle method invalidates the view so onDraw repaints with the new
 * choice. The bitmap and paint are created lazily on the first draw that has a known size.
 */
package com.cyvevia.gpstoolkit.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cyvevia.gpstoolkit.R;

public class GridView extends View {

    private Bitmap crossBitmap;
    private Paint gridPaint;
    private boolean showOnlyTarget = false;


    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Changing the flag alone would not redraw, so invalidate() schedules a new onDraw.
     */
    public void setShowOnlyTarget(boolean show)
    {
        showOnlyTarget = show;
        invalidate();
    }

    public void toggleShowOnlyTarget()
    {
        showOnlyTarget = !showOnlyTarget;
        invalidate();
    }

    public boolean getShowOnlyTarget()
    {
        return showOnlyTarget;
    }

    /**
     * Kept as a field and reset in each draw, so onDraw allocates no new Rect per frame.
     */
    private final Rect dstRect = new Rect();
    protected void onDraw(Canvas canvas)
    {
        // only draw something if the size is known
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Nothing is drawn before measurement gives a non-zero size.
        if ((w > 0) && (h > 0))
        {
            int gridDelta = w / 5;
            if (crossBitmap == null)
            {
                // first call init
                crossBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_target);
                gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                gridPaint.setStyle(Paint.Style.STROKE);
                gridPaint.setColor(Color.parseColor("#0a0a0a"));
                gridPaint.setStrokeWidth(2.0f);
            }

            // Centres the square, e.g. w=500, h=800 gives gridDelta=100, startX=200, startY=350,
            // so the target covers 200..300 by 350..450.
            int startX = (w - gridDelta) / 2;
            int startY = (h - gridDelta) / 2;

            dstRect.set(startX, startY, startX + gridDelta, startY + gridDelta);
            canvas.drawBitmap(crossBitmap, null, dstRect, null);

            // In target-only mode the grid is skipped and only the target remains.
            if (showOnlyTarget) return;

            // grid mask
            for (int x = startX; x >= 0; x -= gridDelta)
            {
                canvas.drawLine(x, 0, x, h, gridPaint);
            }
            for (int x = startX; x <= w; x += gridDelta)
            {
                canvas.drawLine(x, 0, x, h, gridPaint);
            }
            for (int y = startY; y >= 0; y -= gridDelta)
            {
                canvas.drawLine(0, y, w, y, gridPaint);
            }
            for (int y = startY; y <= h; y += gridDelta)
            {
                canvas.drawLine(0, y, w, y, gridPaint);
            }
        }
    }


}
