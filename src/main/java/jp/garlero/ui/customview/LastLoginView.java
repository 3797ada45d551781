/*
 * Shows how recently a user logged in as a badge image and an optional label, picked from fixed
 * time windows. The constructor inflates the layout and reads six styled attributes for image
 * size, visibility, margin, text color and text size. It also hides the whole view when the app
 * config says gender is not visible, except in the layout editor. setData walks the LoginBadge
 * windows from shortest to longest and shows the first whose window contains the login time.
 * Subclasses reach the inflated root through rootView.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import java.util.Date;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.util.AppConfig;

import resources.RowViewStyleable;

public class LastLoginView extends LinearLayout {

    /**
     * Each constant holds a window length in milliseconds plus the drawable, label and color for
     * that window. Drawables and colors are resolved from CustomApplication.appContext when the
     * enum is first used, so that context must be set up by then.
     */
    enum LoginBadge {
        ONE_HOUR(3_600_000,
                ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.circle_login_badge1),
                R.string.last_login_on_hour,
                ContextCompat.getColor(CustomApplication.appContext, R.color.login_badge_color1_alpha)),
        /**
         * Each window builds on the previous constant: 3,600,000 ms for one hour, times 24 gives
         * 86,400,000 ms, and times 3 gives 259,200,000 ms, which still fits in an int.
         */
        ONE_DAY(ONE_HOUR.windowMillis * 24,
                ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.circle_login_badge2),
                R.string.last_login_one_day,
                ContextCompat.getColor(CustomApplication.appContext, R.color.login_badge_color2_alpha)),
        THREE_DAY(ONE_DAY.windowMillis * 3,
                ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.circle_login_badge3),
                R.string.last_login_three_day,
                ContextCompat.getColor(CustomApplication.appContext, R.color.login_badge_color3_alpha)),
        /**
         * A negative window marks the catch-all that matches any date.
         */
        OTHER(-1,
                ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.circle_login_badge4),
                R.string.last_login_other,
                ContextCompat.getColor(CustomApplication.appContext, R.color.login_badge_color4_alpha));

        private final int windowMillis;
        final Drawable badgeDrawable;
        @StringRes final int titleRes;
        @ColorInt final int badgeColor;

        LoginBadge(final int windowMillis, final Drawable badgeDrawable,
                   @StringRes final int titleRes, @ColorInt final int badgeColor) {
            this.windowMillis = windowMillis;
            this.badgeDrawable = badgeDrawable;
            this.titleRes = titleRes;
            this.badgeColor = badgeColor;
        }

        /**
         * True when loginDate is strictly after now minus the window. Example: a login 2 days ago
         * fails ONE_HOUR and ONE_DAY, but it is after now minus 259,200,000 ms, so THREE_DAY
         * matches.
         */
        public boolean isDateIn(final Date now, final Date loginDate) {
            if (windowMillis < 0) {
                return true;
            }
            final Date windowDate = new Date(now.getTime() - windowMillis);
            return loginDate.after(windowDate);
        }
    }

    protected final View rootView;
    private ImageView badgeImage;
    private TextView badgeText;

    public LastLoginView(final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LastLoginView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // inflate with this as root attaches the layout and returns this view, so rootView is the
        // view itself.
        rootView = inflate(context, R.layout.view_last_login, this);

        badgeImage = rootView.findViewById(R.id.view_last_login_image);
        badgeText = rootView.findViewById(R.id.view_last_login_text);

        final TypedArray a = context.obtainStyledAttributes(attrs, RowViewStyleable.LAST_LOGIN, 0, 0);

        // Defaults used when an attribute is absent: image 0 px square, image shown, text hidden,
        // left margin 5 dp in pixels (10 px at density 2), white text, text size 0.
        int imageSize = 0;
        boolean showImage = true;
        boolean showText = false;
        float leftMargin = 5 * context.getResources().getDisplayMetrics().density;
        int textColor = ContextCompat.getColor(context, R.color.white);
        float textSize = 0;

        try {
            // Attribute indices: 0 image size, 1 show image, 2 show text, 3 left margin, 4 text
            // color, 5 text size.
            imageSize = a.getDimensionPixelSize(0, 0);
            showText = a.getBoolean(2, false);
            showImage = a.getBoolean(1, true);
            textSize = a.getDimension(5, 0);
            textColor = a.getColor(4, textColor);
            leftMargin = a.getDimension(3, leftMargin);
        } finally {
            a.recycle();
        }

        final LayoutParams imageLp = new LayoutParams(imageSize, imageSize);
        badgeImage.setLayoutParams(imageLp);
        badgeText.setVisibility(showText ? View.VISIBLE : View.GONE);
        badgeImage.setVisibility(showImage ? View.VISIBLE : View.GONE);
        // getDimension already returns pixels, so the pixel unit avoids scaling the size a second
        // time.
        badgeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        badgeText.setTextColor(textColor);
        final MarginLayoutParams lp = (MarginLayoutParams) badgeText.getLayoutParams();
        // Only the left margin is replaced; the other margins keep the values from the layout.
        lp.setMargins( (int) leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);

        // isInEditMode keeps the view visible in the layout editor preview.
        if ((!isInEditMode()) && (!AppConfig.INSTANCE.isGenderVisible())) {
            setVisibility(View.GONE);
        }
    }

    public void setData(final Date date) {
        // A null date leaves the current image and text unchanged.
        if (date == null) return;
        final Date now = new Date();
        for (final LoginBadge badge :
                LoginBadge.values() ) {
            if (badge.isDateIn(now, date)) {
                badgeImage.setImageDrawable(badge.badgeDrawable);
                badgeText.setText(badge.titleRes);
                break;
            }
        }
    }
}
