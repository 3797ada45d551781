/*
 * Tab header view that inflates its layout into itself and lets callers set the icon drawable and
 * the title text.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.garlero.R;

public final class CustomTabHeaderLayout extends RelativeLayout
{
    private final View contentView;
    private final ImageView iconView;
    private final TextView titleView;

    public final void setIcon(Drawable iconRes) {
        iconView.setImageDrawable(iconRes);
    }

    /**
     * A null title shows no text, as TextView does for null.
     */
    public final void setTitle(String titleRes) {
        titleView.setText(titleRes);
    }

    public CustomTabHeaderLayout(Context context) {
        // Built from code with no attributes and no default style.
        this(context, null, 0);
    }

    public CustomTabHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this view as root attaches the layout's children here, so the lookups
        // below search this view's own tree.
        contentView = LayoutInflater.from(context).inflate(R.layout.view_tab_header_layout, this);
        View view = contentView.findViewById(R.id.iconIv);
        iconView = (ImageView) view;
        view = contentView.findViewById(R.id.titleTv);
        titleView = (TextView) view;
        contentView.findViewById(R.id.badge);
        view = contentView.findViewById(R.id.badgeWithText);
        TextView badgeWithText = (TextView) view;
    }
}
