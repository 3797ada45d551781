/*
 * RelativeLayout that reports every intercepted touch event to an optional listener before
 * handling it. On a down it records the raw touch point, the offset from that touch to the
 * layout's own position, and the layout's center in the same offset terms. Other code can read or
 * overwrite these points through the getters and setters. Once a move drifts horizontally past the
 * system touch slop from the down's x, the layout takes over the gesture.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import org.jetbrains.annotations.NotNull;

public final class CustomRelativeLayout extends RelativeLayout
{
    public interface TouchInterceptListener
    {
        void onInterceptTouch(CustomRelativeLayout layout, MotionEvent ev);
    }

    private TouchInterceptListener interceptListener;
    private int touchSlop;
    private PointF firstTouchPos;
    private PointF firstPos;
    private PointF firstCenterPos;
    private float lastTouchX;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        TouchInterceptListener listener = this.interceptListener;
        if (listener != null) {
            listener.onInterceptTouch(this, ev);
        }

        Integer action;
        // A null event gives no action, so it skips both branches and goes straight to the base
        // class.
        if (ev != null) {
            action = ev.getAction();
        } else {
          action = null;
        }

        if (action != null && action == MotionEvent.ACTION_DOWN) {
            // The event is copied for reading, and the copy is recycled below.
            MotionEvent motionEvent = MotionEvent.obtain(ev);
            lastTouchX = motionEvent.getX();
            firstTouchPos = new PointF(motionEvent.getRawX(), motionEvent.getRawY());
            float x = this.getX();
            // Example: a layout at (200, 300), 100 by 60, touched at raw (250, 320) gives firstPos
            // (-50, -20) and firstCenterPos (0, 10).
            firstPos = new PointF(x - motionEvent.getRawX(),  this.getY() - motionEvent.getRawY());
            float resultX = firstPos.x + (float)this.getWidth() / 2.0F;
            firstCenterPos = new PointF(resultX,  firstPos.y + (float)this.getHeight() / 2.0F);
            motionEvent.recycle();
        } else if (action != null && action == MotionEvent.ACTION_MOVE) {
            // A horizontal move beyond the touch slop is taken over by this layout.
            if (Math.abs(ev.getX() - lastTouchX) > (float)touchSlop) {
                // Returning true makes the children receive a cancel, and the rest of the gesture
                // goes to this layout's onTouchEvent.
                return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    public final PointF getFirstCenterPos() {
        return firstCenterPos;
    }

    public final PointF getFirstPos() {
        return firstPos;
    }

    public final PointF getFirstTouchPos() {
        return firstTouchPos;
    }

    public final void setFirstCenterPos(@NotNull PointF firstCenterPos)
    {
        this.firstCenterPos = firstCenterPos;
    }

    public final void setFirstPos(@NotNull PointF firstPos)
    {
        this.firstPos = firstPos;
    }

    public final void setFirstTouchPos(@NotNull PointF firstTouchPos)
    {
        this.firstTouchPos = firstTouchPos;
    }

    public final void setInterceptTouchEventListener(TouchInterceptListener listener) {
        interceptListener = listener;
    }

    public final void setMainView(boolean isMainView) {
  }

    public final void setTouchSloppedX(boolean touchSloppedX) {
    }

    public CustomRelativeLayout(@NotNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration =  ViewConfiguration.get(this.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // All three points start at (0, 0), so the getters return a point even before the first
        // down.
        firstTouchPos = new PointF(0.0F, 0.0F);
        firstPos =  new PointF(0.0F, 0.0F);
        firstCenterPos =  new PointF(0.0F, 0.0F);
    }
}
