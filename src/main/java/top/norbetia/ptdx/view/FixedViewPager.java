/*
 * ViewPager with its touch handling switched off: both touch callbacks return false, so it neither
 * intercepts nor consumes any gesture.
 */
package top.norbetia.ptdx.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages change only through setCurrentItem (the tab bar): swiping is off, so
 * the swipeable views inside the pages get the horizontal drags.
 */
public class FixedViewPager extends ViewPager {

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves every gesture, horizontal drags included, to the page's children.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also refuses the DOWN event, so the rest of an unclaimed gesture does
        // not come here.
        return false;
    }

}
