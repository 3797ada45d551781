/*
 * SwipeRefreshLayout that stops intercepting a gesture once it moves sideways past the touch slop,
 * leaving horizontal drags to its children; everything else goes to the normal refresh handling.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout
{
    private float lastTouchX;
    private int touchSlop;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept;
        // With a slop of 16 and a down at x 100, a move to x 120 differs by 20 and returns false,
        // while a move to x 110 still reaches the base class.
        switch (ev.getAction()) {
            default:
                break;
            case MotionEvent.ACTION_DOWN:
                MotionEvent motionEvent = MotionEvent.obtain(ev);
                lastTouchX = motionEvent.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Horizontal swipes are left to the children.
                if (Math.abs(ev.getX() - lastTouchX) > (float)touchSlop) {
                    intercept = false;
                    return intercept;
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }
}
