/*
 * A settings-screen row that reads its menu option from a custom XML attribute, inflates
 * view_option_row into itself and shows the option's label as the title. Only the CURRENT_VERSION
 * option also fills the value text, with the app's version name.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import jp.garlero.R;

import app.model3.MenuOption;

import app.util2.AppVersion;

import resources.RowViewStyleable;

/**
 * 設定画面の各行
 */
public class OptionRowView extends LinearLayout {

    private TextView   titleView;
    private TextView   valueView;
    private MenuOption optionType;

    public OptionRowView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OptionRowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int optionTypeId;

        // Index 0 of the OPTION_ROW_VIEW attribute set holds the option type; when it is absent, 0
        // is passed to MenuOption.valueOf.
        TypedArray ta = context.obtainStyledAttributes(attrs, RowViewStyleable.OPTION_ROW_VIEW, 0, 0);
        try {
            optionTypeId = ta.getInt(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray even if reading the attribute throws.
            ta.recycle();
        }
        this.optionType = MenuOption.valueOf(optionTypeId);

        // Passing this as the root attaches the inflated layout directly inside the row.
        View rootView = inflate(context, R.layout.view_option_row, this);
        this.titleView = rootView.findViewById(R.id.titleTv);
        this.valueView = rootView.findViewById(R.id.valueTv);
        this.titleView.setText(this.optionType.getLabel());

        // All other options leave the value text as it was inflated.
        switch (this.optionType) {
            case CURRENT_VERSION: {
                this.valueView.setText(AppVersion.getVersionName(context));
                break;
            }
            default:
                break;
        }
    }
}
