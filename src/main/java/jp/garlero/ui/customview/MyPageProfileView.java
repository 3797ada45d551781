/*
 * Renders one row of the my-page profile, filling the layout from getLayoutId with a badge, a
 * title, a value or multi-line text, and an edit icon. bindViews looks up the child views and sets
 * the first state from the inherited labelType; onDataChanged and onValueCleared then switch the
 * row between its filled look and its empty look. Rows whose input type is PR show their content
 * in the multi-line text and border views instead of the single value view. The edit-icon
 * visibility is recomputed in bindViews, setEnabled, onDataChanged and onValueCleared, each time
 * from isEditable, the PR check or both.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.util.app.ProfileDialogs;

/**
 * マイページのプロフィールの行
 */
public class MyPageProfileView extends BaseProfileView {


    /**
     * Set in bindViews; the setEnabled override reads editIconView, so it stays null until
     * bindViews has run.
     */
    private ImageView titleBadgeView;
    private View      multipleTextBorderView;
    private View      editIconView;

    public MyPageProfileView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyPageProfileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_my_page_profile_row;
    }

    /**
     * 編集可能なプロフィールかどうか。
     *
     * @return 編集可能な場合は、True。編集不可の場合は、false。
     */
    private boolean isEditable() {
        // KEY and GENDER fall through to false; every other label type counts as editable.
        switch (this.labelType) {
            case KEY:
            case GENDER:
                return false;

            default:
                break;
        }
        return true;
    }

    /**
     * Viewを紐づける
     *
     * @param view 行のルートView
     */
    @Override
    protected void bindViews(View view) {
        this.editIconView = view.findViewById(R.id.editableIconIv);
        this.titleBadgeView = view.findViewById(R.id.titleBadge);
        this.multipleTextBorderView = view.findViewById(R.id.multipleTextBorderView);

        this.titleBadgeView.setImageDrawable(this.labelType.getIconImage());

        // Must follow the editIconView assignment above, because the overridden setEnabled sets
        // that view's visibility.
        setEnabled(isEditable());

        // 入力ダイアログの種類別に設定する
        switch (ProfileDialogs.getInputType(this.labelType)) {
            // PR rows show the multi-line text and hide the edit icon with INVISIBLE, so the icon
            // keeps its space.
            case PR:
                this.multipleTextView.setVisibility(View.VISIBLE);
                this.editIconView.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        this.titleView.setText(this.labelType.getLabel(true, null));
        // A label type for which isShowRow(true, null) is false removes the whole row from layout
        // with GONE.
        setVisibility(this.labelType.isShowRow(true, null) ?
                View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDataChanged() {
        // 入力ダイアログの種類別に設定する
        switch (ProfileDialogs.getInputType(this.labelType)) {
            case PR:
                // The value view keeps its space (INVISIBLE) while the multi-line view and its
                // border take over; every other type removes those two with GONE.
                this.valueView.setVisibility(View.INVISIBLE);
                this.multipleTextView.setVisibility(View.VISIBLE);
                this.multipleTextBorderView.setVisibility(View.VISIBLE);
                break;
            default:
                this.valueView.setVisibility(View.VISIBLE);
                this.multipleTextView.setVisibility(View.GONE);
                this.multipleTextBorderView.setVisibility(View.GONE);
                break;
        }
        this.titleView.setText(this.labelType.getLabel(true, null));
        // Restores the normal title and badge colours, replacing the link colour that
        // onValueCleared applies.
        this.titleView.setTextColor(ContextCompat.getColor(CustomApplication.appContext,
                R.color.text_color_deep_gray));
        this.titleBadgeView.setColorFilter(ContextCompat.getColor(CustomApplication.appContext,
                R.color.text_color_gray));
        // The icon shows only for editable, non-PR rows; a GENDER row or a PR row gets INVISIBLE.
        this.editIconView.setVisibility(isEditable() && ProfileDialogs.getInputType(this.labelType)
                != ProfileDialogs.ProfileInputType.PR ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onValueCleared() {
        this.valueView.setText(null);
        this.multipleTextView.setText(null);
        this.valueView.setVisibility(View.INVISIBLE);
        this.multipleTextView.setVisibility(View.GONE);
        this.multipleTextBorderView.setVisibility(View.GONE);
        // The empty state puts the label into the my_page_profile_empty format string and colours
        // title and badge as a link.
        this.titleView.setText(CustomApplication.appContext.getString(R.string.my_page_profile_empty,
                this.labelType.getLabel(true, null)));
        this.titleView.setTextColor(ContextCompat.getColor(CustomApplication.appContext,
                R.color.text_link_color));
        this.titleBadgeView.setColorFilter(ContextCompat.getColor(CustomApplication.appContext,
                R.color.text_link_color));
        // Unlike onDataChanged and setEnabled, this check ignores the PR type, so an editable PR
        // row shows the icon while empty.
        this.editIconView.setVisibility(isEditable() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Disabled rows and PR rows get INVISIBLE; only enabled non-PR rows show the icon.
        this.editIconView.setVisibility(enabled && ProfileDialogs.getInputType(this.labelType)
                != ProfileDialogs.ProfileInputType.PR ? View.VISIBLE : View.INVISIBLE);
    }
}
