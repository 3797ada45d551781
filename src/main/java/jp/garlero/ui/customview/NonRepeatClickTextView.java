/*
 * A text view whose click listener is wrapped so that each click disables the view for one second
 * before the listener runs, ignoring repeated taps during that time.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 連続クリックを防ぐテキストビュー
 */
public final class NonRepeatClickTextView extends AppCompatTextView {

    public NonRepeatClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonRepeatClickTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(final android.view.View.OnClickListener onClickListener) {

        // Registering the wrapper makes the text view clickable even when null is passed.
        super.setOnClickListener( new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The view is disabled before the listener is called; a Handler tied to the
                // current thread's looper restores it after 1000 ms, whatever the listener does.
                NonRepeatClickTextView.this.setEnabled(false);
                (new Handler()).postDelayed( new Runnable() {
                    @Override
                    public final void run() {
                        NonRepeatClickTextView.this.setEnabled(true);
                    }
                }, 1000L);
                // Null listeners are skipped, but the one-second disable still happens.
                if(onClickListener!=null) {
                    onClickListener.onClick(NonRepeatClickTextView.this);
                }
            }
        });
    }
}
