/*
 * Top tab view built from an inflated layout, showing a title, an icon, an unread count, a text
 * badge, a sale badge and a standby label. The root is a checkable layout whose checked state
 * stands for standby. setStandbyViewVisibility sets that state and shows the label, and
 * updateTextColor picks the title color from the checked state together with whether the tab is
 * selected. The other setters each drive one badge independently.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.util.TextGradientHelper;

public class CustomTabLayout extends RelativeLayout
{
    private CheckableRelativeLayout rootLayout;
    private View unreadImage;
    private TextView unreadText;
    private TextView titleText;
    private ImageView iconImage;
    private TextView standbyText;
    private TextView saleText;
    private View saleContainer;
    private final TextView badgeWithText;

    public CustomTabLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(getContext()).inflate(R.layout.view_top_tab_layout, this);
        rootLayout = findViewById(R.id.view_top_tab_layout_root);
        unreadImage = findViewById(R.id.view_top_tab_layout_unread_image);
        unreadText = findViewById(R.id.view_top_tab_layout_unread_text);
        titleText = findViewById(R.id.view_top_tab_layout_text);
        iconImage = findViewById(R.id.view_top_tab_layout_image);
        standbyText = findViewById(R.id.view_top_tab_layout_standby_text);
        saleText = findViewById(R.id.view_top_tab_layout_sale_text);
        saleContainer = findViewById(R.id.view_top_tab_layout_sale_text_container);
        badgeWithText = findViewById(R.id.view_top_tab_layout_badge_with_text);

        // The sale text gets a gradient whose two ends are both red, with the colors resolved
        // through the application context.
        TextGradientHelper.companion.applyGradient(
                saleText,
                ContextCompat.getColor(CustomApplication.appContext, R.color.red),
                ContextCompat.getColor(CustomApplication.appContext, R.color.red));
    }

    /**
     * Constructor for tabs built in code; the title and icon are set after the layout is inflated.
     */
    public CustomTabLayout(Context context, String title, int icon) {
        this(context, (AttributeSet) null);
        setTitleAndIcon(title, icon);
    }

    public void updateTextColor(boolean setSelected) {
        Integer colorRes;
        // There are four cases. Checked and selected uses the checked color; checked but not
        // selected uses the checked-unselected color; unchecked but selected falls through to the
        // gradation start color; unchecked and not selected uses the unselected color. A missing
        // root counts as unchecked.
        if (rootLayout != null && rootLayout.isChecked()) {
            colorRes = setSelected ? R.color.top_tab_checked_color : R.color.top_tab_checked_unselected_color;
        } else {
            if (setSelected) {
                colorRes = null;
            } else {
                colorRes = R.color.top_tab_unselected_color;
            }
        }

        if (colorRes == null) {
            colorRes = R.color.top_tab_selected_gradation_start_color;
        }
        titleText.setTextColor(ContextCompat.getColor(CustomApplication.appContext, colorRes));
    }

    public void setTitleAndIcon(String title, int icon) {
        titleText.setText(title);
        iconImage.setImageResource(icon);
    }

    public void setBadgeText(int number) {
        if (number > 0) {
            int unreadNumber;
            // Counts are capped for display: 150 shows as 99, and 7 shows as 7.
            unreadNumber = Math.min(number, 99);
            unreadText.setText(String.valueOf(unreadNumber));
            unreadText.setVisibility(VISIBLE);
        } else {
            // Zero or a negative count clears the text but leaves its visibility as it was.
            unreadText.setText("");
        }
    }

    public void setBadgeVisibility(int visible) {
        unreadImage.setVisibility(visible);
    }

    public void setBadgeWithText(String text) {
        TextView badge = badgeWithText;
        int visibility;
        // Null or empty text hides the badge; any other text shows it.
        if (text != null && !text.isEmpty()) {
            visibility = VISIBLE;
        } else {
            visibility = GONE;
        }

        badge.setVisibility(visibility);
        badgeWithText.setText(text);
    }

    public void setSaleBadgeVisibility(int visible) {
        saleContainer.setVisibility(visible);
    }

    public void setStandbyViewVisibility(int visible) {
        if (rootLayout != null) {
            // Only VISIBLE marks the tab checked; INVISIBLE and GONE both uncheck it. The checked
            // state is set before recoloring because updateTextColor reads it.
            rootLayout.setChecked(visible == VISIBLE);
            updateTextColor(isSelected());
        }
        standbyText.setVisibility(visible);
    }
}
