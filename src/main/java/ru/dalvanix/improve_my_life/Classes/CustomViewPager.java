/*
 * Extends ViewPager with one flag that decides whether touch gestures reach the pager;
 * setTouchEnabled flips it, and while it is off both touch hooks return false without calling the
 * superclass.
 */
package ru.dalvanix.improve_my_life.Classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off; pages can still be changed from code.
 */
public class CustomViewPager extends ViewPager {

    private boolean touchEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here also keeps the pager from taking drags away from its child views
        // while touch is off.
        return touchEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }
}
