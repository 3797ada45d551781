/*
 * A TabLayout with no added behavior; the two-argument constructor, used for XML inflation, passes
 * a default style attribute of 0.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

public final class MailFolderHeaderTabLayout extends TabLayout {
    public MailFolderHeaderTabLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailFolderHeaderTabLayout(final Context context,
                                     final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
