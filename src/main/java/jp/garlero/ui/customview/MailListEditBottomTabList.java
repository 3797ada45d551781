/*
 * A bottom bar of delete, mark-read and mark-unread buttons for editing the mail list, forwarding
 * each tap to a Listener. Every constructor funnels into the four-argument one, which inflates the
 * layout, wires the buttons and stores the listener. The listener may be null and can be replaced
 * later through the field or setListener.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import jp.garlero.R;

public class MailListEditBottomTabList extends LinearLayout {

    public Listener listener;

    public MailListEditBottomTabList(final Context context) {
        // The second null resolves to the Listener overload, since an int parameter cannot take
        // null.
        this(context, null,null);
    }

    public MailListEditBottomTabList(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, null);
    }

    public MailListEditBottomTabList(final Context context, @Nullable final AttributeSet attrs, final Listener listener) {
        this(context, attrs, 0, listener);
    }

    public MailListEditBottomTabList(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final Listener listener) {
        super(context, attrs, defStyleAttr);

        final View v = inflate(context, R.layout.view_mail_list_edit_bottom_tab_list, this);

        final View deleteBtn = v.findViewById(R.id.deleteBtn);
        final View readBtn = v.findViewById(R.id.readBtn);
        final View unreadBtn = v.findViewById(R.id.unreadBtn);
        deleteBtn.setOnClickListener(this::onDeleteClick);
        readBtn.setOnClickListener(this::onReadClick);
        unreadBtn.setOnClickListener(this::onUnreadClick);

        setListener(listener);
    }

    private void onDeleteClick(final View v) {
        // The listener is read once into a local, so the null check and the call see the same
        // object; with no listener the tap is ignored. The read and unread handlers follow the
        // same pattern.
        final Listener l = listener;
        if (l != null) {
            l.onDeleteClicked();
        }
    }

    private void onReadClick(final View v) {
        final Listener l = listener;
        if (l != null) {
            l.onReadClicked();
        }
    }

    private void onUnreadClick(final View v) {
        final Listener l = listener;
        if (l != null) {
            l.onUnreadClicked();
        }
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Each method is called once per tap on its button, on the UI thread.
     */
    public interface Listener {
        void onDeleteClicked();
        void onReadClicked();
        void onUnreadClicked();
    }
}
