/*
 * ViewPager whose swiping is off until setIsEnableSwipe(true). When swiping is enabled, each touch
 * event first goes through isTouchIgnored. That method remembers the last down position and lets
 * an optional listener veto move events based on their offset from it. Only events that pass reach
 * the normal ViewPager handling.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import app.util2.Logger;

public class CustomNonSwipeViewPager extends ViewPager
{
    private boolean swipeEnabled = false;
    private PointF lastTouchDown = null;
    private TapIgnoreListener ignoreTapListener = null;

    public interface TapIgnoreListener
    {
        boolean shouldIgnoreTap(float dx, float dy);
    }

    /**
     * Down events record their position and are never ignored. A move is offered to the listener
     * as its offset from that down: a down at (100, 50) and a move at (130, 55) give dx 30 and dy
     * 5. Other actions, moves before any down, and a missing listener all count as not ignored.
     */
    private boolean isTouchIgnored(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchDown = new PointF(event.getX(), event.getY());
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE && lastTouchDown != null) {
            try
            {
                float dx = event.getX() - lastTouchDown.x;
                float dy = event.getY() - lastTouchDown.y;

                TapIgnoreListener listener = ignoreTapListener;
                if (listener != null)
                {
                    return listener.shouldIgnoreTap(dx, dy);
                }
            }
            catch (Exception e)
            {
                // A listener failure is logged, and the move is treated as not ignored.
                Logger.logException(e);
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeEnabled && !isTouchIgnored(ev)) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                Logger.logException(e);
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeEnabled && !isTouchIgnored(ev)) {
            return super.onTouchEvent(ev);
        }
        // Returning false means a disabled or vetoed event is not consumed by the pager.
        return false;
    }

    public void setIsEnableSwipe(boolean enable) {
        swipeEnabled = enable;
    }

    public void setOnRequestIsIgnoreTapListener(TapIgnoreListener listener) {
        ignoreTapListener = listener;
    }

    public CustomNonSwipeViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
