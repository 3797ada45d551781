/*
 * ListView that tells an optional listener how much its height shrank whenever a size change makes
 * it shorter.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CustomListView extends ListView
{
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only decreases are reported, as a positive delta: a height going from 800 to 500 reports
        // 300. Growth or an equal height reports nothing.
        if (h < oldh) {
            ShrinkListener listener = this.listener;
            if (listener != null) {
                listener.onShrunk(oldh - h);
            }
        }
    }

    /**
     * Null until setListener is called; a shrink is then not reported.
     */
    private ShrinkListener listener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(ShrinkListener shrinkListener) {
        listener = shrinkListener;
    }

    public interface ShrinkListener {
        void onShrunk(int heightDelta);
    }
}
