package jp.garlero.ui.customview.mediamessage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import media.MediaType;

/**
 * Row of the media slots under the chat input: it shows which kind of media is being chosen and
 * is shown only while the media area is expanded.
 */
public class MediaMessageSlotView extends LinearLayout {

    /**
     * Null until setType is called.
     */
    private MediaType type;

    public MediaMessageSlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Slots start collapsed and take no space.
        setIsExpanded(false);
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public MediaType getType() {
        return type;
    }

    public void setIsExpanded(boolean expanded) {
        setVisibility(expanded ? VISIBLE : GONE);
    }

    /** Slot entry where a media URL is typed in. */
    public static class EnterURLView extends EditText {

        /**
         * Only the layout constructor exists, so the view is made from XML.
         */
        public EnterURLView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
