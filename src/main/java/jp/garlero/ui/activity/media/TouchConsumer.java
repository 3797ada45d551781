/*
 * Touch listener that claims every event it receives, so touches stop at the view it is attached
 * to.
 */
package jp.garlero.ui.activity.media;

import android.view.MotionEvent;
import android.view.View;

final class TouchConsumer implements View.OnTouchListener {

    public static final TouchConsumer instance = new TouchConsumer();

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }

}
