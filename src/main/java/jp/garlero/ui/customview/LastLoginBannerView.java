/*
 * Extends the last-login badge so the background of the whole view takes the color of the matching
 * badge window. It is drawn as a rounded rectangle when a corner radius is set and as a plain
 * color otherwise.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import java.util.Date;

import resources.RowViewStyleable;

/**
 * ログイン日時のバナー
 */
public final class LastLoginBannerView extends LastLoginView {

    /**
     * -1 means no radius. Any value of 0 or above, read from index 0 of LAST_LOGIN_BANNER or set
     * later, selects the rounded drawable.
     */
    private int cornerRadius = -1;

    public LastLoginBannerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LastLoginBannerView(final Context context,
                               final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(
                attrs, RowViewStyleable.LAST_LOGIN_BANNER, 0, 0);

        try {
            cornerRadius = a.getDimensionPixelSize(0, -1);
        } finally {
            a.recycle();
        }
    }

    public final int getCornerRadius() {
        return cornerRadius;
    }

    public final void setCornerRadius(final int cornerRadius) {
        // Only setData reads the radius, so a new value shows on the next setData call.
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void setData(final Date date) {
        super.setData(date);
        // A null date leaves the background as it was; the superclass also returns early in this
        // case.
        if (date == null) return;
        final Date now = new Date();
        // Badges are tried in declaration order and OTHER always matches, so exactly one
        // background is applied for each non-null date.
        for (final LoginBadge badge :
                LoginBadge.values() ) {
            if (badge.isDateIn(now, date)) {
                if (cornerRadius >= 0) {
                    final GradientDrawable drawable = new GradientDrawable();
                    drawable.setCornerRadius(cornerRadius);
                    drawable.setColor(badge.badgeColor);
                    this.rootView.setBackground(drawable);
                } else {
                    this.rootView.setBackgroundColor(badge.badgeColor);
                }
                break;
            }
        }
    }
}
