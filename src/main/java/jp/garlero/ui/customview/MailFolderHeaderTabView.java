/*
 * Frame layout that inflates the mail folder tab header layout into itself and keeps the inflated
 * root. Its only constructor takes a context, attributes and a default style attribute.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.garlero.R;

public final class MailFolderHeaderTabView extends FrameLayout {

    private final View mRootView;

    public MailFolderHeaderTabView(final Context context,
                                   final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // With this as root, the layout is attached here and the returned root is this view
        // itself.
        mRootView = LayoutInflater.from(context).inflate(
                R.layout.view_tab_header_layout_mail_folder, this);

        final View tabBackground = mRootView.findViewById(R.id.tabBackground);
        final View addButton = mRootView.findViewById(R.id.addButton);
        final TextView titleText = mRootView.findViewById(R.id.titleTv);
    }
}
