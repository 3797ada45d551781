/*
 * Inflates one login bonus cell and exposes its container, day label, count label and icon as
 * public fields, which callers set directly. The view holds no data or logic beyond finding them.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import jp.garlero.R;

public class LoginBonusPointValueView extends LinearLayout {
    public LinearLayout layout;

    public TextView dayText;

    public TextView numText;

    public ImageView bonusIcon;

    public LoginBonusPointValueView(final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginBonusPointValueView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Passing this as root attaches the inflated layout, so the lookups below search inside
        // this view.
        final View v = inflate(context, R.layout.view_login_bonus_point_value, this);
        layout = v.findViewById(R.id.loginBonusPointValueViewLayout);
        dayText = v.findViewById(R.id.dayTv);
        numText = v.findViewById(R.id.loginBonusNumTv);
        bonusIcon = v.findViewById(R.id.loginBonusIv);
    }
}
