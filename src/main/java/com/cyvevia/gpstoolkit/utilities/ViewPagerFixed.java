/*
 * Makes a ViewPager whose swiping can be switched off. Once disablePaging is called, both touch
 * handlers return false, so the pager neither intercepts nor handles touches. An
 * IllegalArgumentException thrown by the base touch handling is caught, logged, and reported as an
 * unhandled event.
 */
package com.cyvevia.gpstoolkit.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerFixed extends ViewPager {
    boolean isPagingDisabled = false;

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This class has no way to turn paging back on, so the call lasts for the life of the
     * instance.
     */
    public void disablePaging() {
        isPagingDisabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isPagingDisabled)
            return false;
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isPagingDisabled)
            return false;
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
}
