/*
 * An image button that replaces each click listener with a wrapper which disables the button,
 * schedules re-enabling after one second, and then forwards the click to the given listener.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * 連続クリックを防ぐイメージボタン
 */
public final class NonRepeatClickImageButton extends AppCompatImageButton {

    public NonRepeatClickImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonRepeatClickImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(final android.view.View.OnClickListener onClickListener) {

        // A non-null wrapper is always registered, so passing null keeps the button clickable
        // instead of clearing its listener.
        super.setOnClickListener( new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Taps arriving while disabled are not delivered; the Handler is created on the
                // thread running the click, and its looper re-enables the view after 1000 ms.
                NonRepeatClickImageButton.this.setEnabled(false);
                (new Handler()).postDelayed( new Runnable() {
                    @Override
                    public final void run() {
                        NonRepeatClickImageButton.this.setEnabled(true);
                    }
                }, 1000L);
                // The caller's listener receives this view, not the argument v.
                if(onClickListener!=null) {
                    onClickListener.onClick(NonRepeatClickImageButton.this);
                }
            }
        });
    }
}
