package jp.garlero.ui.customview;

import android.view.MotionEvent;
import android.view.View;

// Swallows every touch so it does not reach the views underneath.
final class ConsumeTouchListener implements View.OnTouchListener
{
    /**
     * Shared instance; the listener holds no state, so one object serves every view.
     */
    public static final ConsumeTouchListener INSTANCE = new ConsumeTouchListener();

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
