package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.model2.UserProfile;

import jp.garlero.R;

/**
 * Profile row of another user's page: read-only sibling of MyPageProfileView. The row hides
 * itself while it has no value; the border under it and the title width are set by the screen.
 */
public class UserProfileView extends BaseProfileView {

    private View borderView;

    public UserProfileView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserProfileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_user_profile_row;
    }

    @Override
    protected void bindViews(View view) {
        this.borderView = view.findViewById(R.id.borderView);
    }

    @Override
    protected void onDataChanged() {
        // Undoes onValueCleared, which hides both the text and the whole row.
        this.valueView.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onValueCleared() {
        this.valueView.setText(null);
        // GONE takes the row out of the layout, so the rows below move up.
        setVisibility(View.GONE);
    }

    /** The line under the row; the screen hides the one of the last visible row. */
    public View getBorder() {
        return this.borderView;
    }

    /** Width the title text needs on one line. */
    public float getTitleWidth() {
        // Text width in pixels plus left and right padding, e.g. 96.4 + 16 + 16 = 128.4.
        return this.titleView.getPaint().measureText(this.titleView.getText().toString())
                + this.titleView.getPaddingLeft() + this.titleView.getPaddingRight();
    }

    public void setTitleWidth(float width) {
        // The cast drops the fraction, e.g. 128.4 becomes 128.
        this.titleView.getLayoutParams().width = (int) width;
        this.titleView.requestLayout();
    }

    /**
     * The title is worded for the partner (label depends on the user, e.g. the gender); a row
     * not shown for this user is hidden.
     */
    public void setPartnerUser(UserProfile user) {
        this.titleView.setText(this.labelType.getLabel(false, user));
        // This only hides the row; a later onDataChanged shows it again.
        if (!this.labelType.isShowRow(false, user)) {
            setVisibility(View.GONE);
        }
    }
}
