/*
 * An EditText that lets one listener see key events before the input method handles them. The
 * listener is only notified: the event always continues to the superclass, so the listener cannot
 * consume it.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * IMEより先にキーイベントをリスナーへ渡すEditText
 */
public final class PreImeEditText extends AppCompatEditText {
    /**
     * Null means no listener; each setOnPreImeListener call replaces the previous one.
     */
    private OnPreImeKeyListener preImeListener;

    public PreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreImeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Read into a local once, so the null check and the call use the same reference.
        OnPreImeKeyListener listener = this.preImeListener;
        if (listener != null) {
            listener.onPreIme(keyCode, event);
        }
        // The result comes solely from the superclass, whatever the listener did.
        return super.onKeyPreIme(keyCode, event);
    }

    public final void setOnPreImeListener(OnPreImeKeyListener listener) {
        this.preImeListener = listener;
    }


    public interface OnPreImeKeyListener {
        void onPreIme(int keyCode, KeyEvent event);
    }
}
