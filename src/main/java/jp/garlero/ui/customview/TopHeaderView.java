/*
 * Header bar showing a title and the user's star count taken from the session's cached
 * UserProfile. Both constructors inflate top_header_view, then setupClickListener makes the point
 * container open the store and fills in the first count. The count is read again whenever this
 * view reports becoming visible, and callers may call updatePoints directly. showProgress and
 * showPoint swap between the count text and a progress bar.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model2.UserProfile;
import app.model.UserSession;

import jp.garlero.R;
import jp.garlero.ui.activity.StoreActivity;

/**
 * ヘッダー共通
 */
public final class TopHeaderView extends LinearLayout {

    private final View rootView;
    private final TextView pointView;
    private final ProgressBar pointProgress;
    private final View pointContainer;
    private final TextView titleView;

    public TopHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same setup as the three-argument constructor, which differs only in passing
        // defStyleAttr.
        this.rootView = View.inflate(getContext(), R.layout.top_header_view, this);
        this.titleView = rootView.findViewById(R.id.top_header_view_title);
        this.pointContainer = rootView.findViewById(R.id.top_header_view_point_container);
        this.pointView = rootView.findViewById(R.id.top_header_view_point);
        this.pointProgress = rootView.findViewById(R.id.top_header_view_point_progress);

        setupClickListener();
    }

    public TopHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.rootView = View.inflate(getContext(), R.layout.top_header_view, this);
        this.titleView = rootView.findViewById(R.id.top_header_view_title);
        this.pointContainer = rootView.findViewById(R.id.top_header_view_point_container);
        this.pointView = rootView.findViewById(R.id.top_header_view_point);
        this.pointProgress = rootView.findViewById(R.id.top_header_view_point_progress);

        setupClickListener();
    }


    /**
     * クリックリスナーセット
     */
    private void setupClickListener() {
        // Wiring and the first count refresh both happen here, so every constructor ends with a
        // filled count when a cached user exists.
        this.pointContainer.setOnClickListener(v -> StoreActivity.openStore(getContext()));
        updatePoints();
    }

    /**
     * スターの数をセットします
     *
     * @param pointNum ポイント
     */
    private void setPointNum(int pointNum) {
        // common_star_num receives the count as its format argument.
        pointView.setText(getContext().getString(R.string.common_star_num, pointNum));
    }

    public void showPoint() {
        pointView.setVisibility(View.VISIBLE);
        pointProgress.setVisibility(View.GONE);
    }

    public void showProgress() {
        // INVISIBLE rather than GONE keeps the count's layout space while the progress bar shows.
        pointView.setVisibility(View.INVISIBLE);
        pointProgress.setVisibility(View.VISIBLE);
    }

    public void updatePoints() {
        UserProfile myUserProfile = UserSession.getCachedUser();
        // With no cached user the previously shown count is left unchanged.
        if (myUserProfile != null) setPointNum(myUserProfile.pointNum);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) updatePoints();
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }
}
