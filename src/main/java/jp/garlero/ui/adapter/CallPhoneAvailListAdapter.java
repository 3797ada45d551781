/*
 * Shows a grid of user profiles, each with call and video buttons, in a RecyclerView. The caller's
 * profile list is kept by reference. A null entry marks an ad slot, and one extra position past
 * the end holds a progress footer. getItemViewType turns each position into a CallPhoneItemType
 * value, which picks the inflated layout in onCreateViewHolder, decides whether onBindViewHolder
 * fills the row, and sets the span width in GridWithProgressLayoutManager. Row width is fixed once
 * in the constructor from the screen width, and taps are passed on to an OnCallPhoneItemListener.
 */
package jp.garlero.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.DateUtils;
import app.model.gender.Gender;
import app.model2.UserProfile;
import app.model3.ImageSize;
import app.model.UserSession;
import app.util.AppConfig;
import app.util.ProfileImageLoader;

import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.customview.LastLoginView;
import jp.garlero.util.app.CustomApplication;

public class CallPhoneAvailListAdapter extends RecyclerView.Adapter<CallPhoneAvailListAdapter.CallPhoneAvailViewHolder> {

    /**
     * Always 0 here, because the constructor multiplies 0 by the density, so it takes nothing off
     * the row width.
     */
    private int edgeSpacing = 0;

    /**
     * Pixel width given to each profile row's main view: screen width divided by the span count,
     * less edgeSpacing.
     */
    private int itemWidth = 0;

    private int spanCount = 2;
    private final List<UserProfile> items;
    /**
     * One footer view is inflated once and handed to the footer view type, so visibility changes
     * made through setFooterVisibility reach the footer shown in the grid.
     */
    private final View footerView;

    private LayoutInflater inflater;

    private OnCallPhoneItemListener listener;

    public CallPhoneAvailListAdapter(Activity activity, List<UserProfile> items, int spanCount, OnCallPhoneItemListener listener) {
        this.listener = listener;

        this.items = items;

        inflater = LayoutInflater.from(activity);

        // Inflated without a parent and hidden until setFooterVisibility shows it, so the grid
        // starts without a spinner.
        footerView = inflater.inflate(R.layout.common_footer_progress, null, false);
        footerView.setVisibility(View.GONE);

        this.spanCount = spanCount;
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        final int width = point.x;
        final float scale = activity.getResources().getDisplayMetrics().density;
        edgeSpacing = (int) (0 * scale);
        // Integer division drops the remainder: a 1080 px wide screen gives 540 px with spanCount
        // 2 and 360 px with 3. spanCount must be above zero, or this division throws.
        itemWidth = width / spanCount - edgeSpacing;
    }

    @Override
    @NonNull
    public CallPhoneAvailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        // Footer and ad rows get no width override and keep their own layout width; only profile
        // rows are forced to itemWidth.
        if (viewType == CallPhoneItemType.FOOTER.type) {
            view = footerView;
        } else if (viewType == CallPhoneItemType.AD_NEND.type) {
            view = inflater.inflate(R.layout.ad_rectangle_row_nend, parent, false);
        } else if (viewType == CallPhoneItemType.AD_APP_LOVIN_MAX.type) {
            view = inflater.inflate(R.layout.ad_rectangle_row_app_lovin_max, parent, false);
        } else { // LIST_ITEM
            view = inflater.inflate(R.layout.fragment_call_phone_avail_list_row, parent, false);
            // Forces the row's main view to the computed column width with content height, so
            // every column in the grid has the same width on any screen.
            view.findViewById(R.id.fragment_call_phone_avail_list_row_main).setLayoutParams(new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new CallPhoneAvailListAdapter.CallPhoneAvailViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CallPhoneAvailViewHolder holder, int position) {
        // Footer and ad positions have nothing to bind, and their holders carry null fields, so
        // returning here also keeps the code below from touching them.
        if (getItemViewType(position) != CallPhoneItemType.LIST_ITEM.type) {
            return;
        }

        final UserProfile user = items.get(position);
        if (user == null) {
            return;
        }

        CustomApplication.appContext.getString(R.string.common_citizens_of_preference, user.prefecture.name);
        String name = CustomApplication.appContext.getString(R.string.name_and_age_format, user.username, user.getAge());
        // A profile created within the last week gets its display name wrapped by the common_new
        // string.
        if (DateUtils.isWithinLastWeek(user.created)) {
            name = CustomApplication.appContext.getString(R.string.common_new, name);
        }
        holder.nameText.setText(name);
        int color;
        // The female text color is used only when gender visibility is enabled; otherwise every
        // name uses the male color.
        if (user.getGender() == Gender.FEMALE && AppConfig.genderVisibility.isEnabled()) {
            color = CustomApplication.appContext.getResources().getColor(R.color.female_text_color);
        } else {
            color = CustomApplication.appContext.getResources().getColor(R.color.male_text_color);
        }
        holder.nameText.setTextColor(color);
        // The enabled state follows the profile's own permissions for voice and video calls.
        setViewEnabled(holder.callButton, user.callPhonePermit);
        setViewEnabled(holder.videoButton, user.videoCallPermit);
        // Visibility is reset on every bind because holders are recycled, and a previous bind may
        // have hidden these buttons.
        holder.callButton.setVisibility(View.VISIBLE);
        holder.videoButton.setVisibility(View.VISIBLE);

        if (UserSession.getCachedUser() != null) {
            // When both the viewed profile and the cached signed-in user are female, both call
            // buttons are hidden. With no cached user, the buttons stay visible.
            if (user.genderType.equals(Gender.FEMALE.getValue()) && UserSession.getCachedUser().genderType.equals(Gender.FEMALE.getValue())) {
                holder.callButton.setVisibility(View.GONE);
                holder.videoButton.setVisibility(View.GONE);
            }
        }
        // プロフィール画像ロード
        ProfileImageLoader profileImageLoader = new ProfileImageLoader(holder.profileImage, user, holder.profileProgress);
        profileImageLoader.setImageSize(ImageSize.LARGE);
        profileImageLoader.load();

        // Listeners are set again on each bind so the lambdas capture the profile now shown, not
        // the one from an earlier bind of a recycled holder.
        holder.rootView.setOnClickListener(v -> onProfileClick(user, v));

        holder.callButton.setOnClickListener(v -> onCallClick(user, v));

        holder.videoButton.setOnClickListener(v -> onVideoClick(user, v));

        holder.lastLoginView.setData(user.lastLogin);

        // Both branches set visibility, so a recycled holder never keeps the standby marker of an
        // earlier profile.
        if (user.standbyCallPhone) {
            holder.standbyLayout.setVisibility(View.VISIBLE);
        } else {
            holder.standbyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // フッターを分の+1をして返す
        return items.size() + 1;
    }


    @Override
    public int getItemViewType(int position) {

        // With 10 items, positions 0 to 9 read the list, and position 10, equal to the size, is
        // the footer. A null entry at any position becomes an ad row.
        return (position >= items.size() ? CallPhoneItemType.FOOTER :
                items.get(position) == null ? CallPhoneItemType.AD_NEND : CallPhoneItemType.LIST_ITEM).type;
    }

    private void onProfileClick(UserProfile user, View view) {
        if (listener != null) {
            listener.onProfileClick(user);
        }
    }

    private void onCallClick(UserProfile user, View view) {
        if (listener != null) {
            listener.onCallClick(user, view);
        }
    }

    private void onVideoClick(UserProfile user, View view) {
        if (listener != null) {
            listener.onVideoClick(user, view);
        }
    }

    private void setViewEnabled(View view, boolean enabled) {

        view.setEnabled(enabled);

    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to the
     * single shared footer view.
     */
    public void setFooterVisibility(int visibility) {
        footerView.setVisibility(visibility);
        notifyItemChanged(getItemCount());
    }


    public static class CallPhoneAvailViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        TextView nameText;
        ImageView profileImage;
        ProgressBar profileProgress;
        View callButton;
        View videoButton;
        LinearLayout standbyLayout;
        LastLoginView lastLoginView;

        /**
         * Fields are filled only when the view's id is the profile row root. Footer and ad holders
         * keep null fields, which is why onBindViewHolder returns early for those types.
         */
        public CallPhoneAvailViewHolder(View itemView,int viewType) {
            super(itemView );
            if (itemView.getId() != R.id.call_phone_avail_root) {
                return;
            }
            this.rootView = itemView;
            this.nameText = (TextView) itemView.findViewById(R.id.fragment_call_phone_avail_list_row_name);
            this.profileImage = (ImageView) itemView.findViewById(R.id.fragment_call_phone_avail_list_row_profileImageIv);
            this.profileProgress = (ProgressBar) itemView.findViewById(R.id.profileImageProgress);
            this.callButton = itemView.findViewById(R.id.fragment_call_phone_avail_list_row_call_button);
            this.videoButton = itemView.findViewById(R.id.fragment_call_phone_avail_list_row_video_button);
            this.standbyLayout = itemView.findViewById(R.id.fragment_call_phone_avail_list_row_standby);
            this.lastLoginView = itemView.findViewById(R.id.lastLoginView);

        }
    }

    /**
     * The int values are what getItemViewType returns and onCreateViewHolder receives, so each
     * must stay distinct.
     */
    public enum CallPhoneItemType {
        LIST_ITEM(0), AD_NEND(1), AD_APP_LOVIN_MAX(2), FOOTER(3);

        public final int type;

        CallPhoneItemType(int i) {
            type = i;
        }
    }

    public static class GridWithProgressLayoutManager extends GridLayoutManager {
        public GridWithProgressLayoutManager(final Context context, final int spanCount,
                                             final CallPhoneAvailListAdapter listAdapter) {
            super(context, spanCount);

            setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Footer and ad positions span every column and so sit on a row of their own.
                    // Profiles take one column each, so with spanCount 2 they appear in pairs.
                    // Passing the adapter's own span count keeps these columns in line with
                    // itemWidth.
                    if (listAdapter != null && listAdapter.getItemViewType(position) != CallPhoneItemType.LIST_ITEM.type) {
                        return spanCount;
                    }
                    return 1;
                }
            });
        }
    }

    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int leftSpacing;
        private final int topSpacing;

        public SpacingItemDecoration(int leftSpacing, int topSpacing, int spanCount) {
            this.leftSpacing = leftSpacing;
            this.topSpacing = topSpacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            parent.getChildViewHolder(view);
            // Every side gets an offset, so neighbouring items end up 2 × leftSpacing apart
            // horizontally and 2 × topSpacing apart vertically, for example 8 px with a spacing of
            // 4.
            outRect.left = leftSpacing;
            outRect.right = leftSpacing;
            outRect.bottom = topSpacing;
            outRect.top = topSpacing;
        }
    }

    /**
     * Receives taps forwarded from each profile row, and the call and video callbacks also get the
     * tapped button view. The forwarding methods skip the call when no listener was given.
     */
    public interface OnCallPhoneItemListener {
        void onProfileClick(UserProfile user);

        void onVideoClick(UserProfile user, View view);

        void onCallClick(UserProfile user, View view);
    }
}
