/*
 * A button that wraps whatever click listener it is given: each click first disables the button
 * for one second and then forwards the click, so repeat taps in that second are dropped.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * 連続クリックを防ぐボタン
 */
public final class NonRepeatClickButton extends AppCompatButton {

    public NonRepeatClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonRepeatClickButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(final android.view.View.OnClickListener onClickListener) {

        // The wrapper replaces the caller's listener, so even a null argument registers a non-null
        // listener and leaves the button clickable.
        super.setOnClickListener( new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Disabling before calling the listener means taps in the next 1000 ms never reach
                // it; a Handler on the clicking thread's looper re-enables the button.
                NonRepeatClickButton.this.setEnabled(false);
                (new Handler()).postDelayed( new Runnable() {
                    @Override
                    public final void run() {
                        NonRepeatClickButton.this.setEnabled(true);
                    }
                }, 1000L);
                // With a null listener the click still runs the disable and re-enable cycle but
                // does nothing else.
                if(onClickListener!=null) {
                    onClickListener.onClick(NonRepeatClickButton.this);
                }
            }
        });
    }
}
