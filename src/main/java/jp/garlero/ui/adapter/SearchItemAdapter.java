/*
 * Shows search results as a grid of user profiles, each with wink and greeting buttons, in a
 * RecyclerView. The caller's profile list and both id lists are kept by reference, so ids added to
 * those lists take effect the next time a row is bound. A null profile marks an ad slot, and one
 * extra position past the end holds a progress footer. getItemViewType maps each position to a
 * SearchItemType value that drives the layout choice, the binding and the span width in
 * GridWithProgressLayoutManager. indexOfItem maps a user id back to an adapter position, and taps
 * go to an OnSearchItemListener.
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

import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.customview.LastLoginView;
import jp.garlero.util.app.CustomApplication;

public class SearchItemAdapter extends RecyclerView.Adapter<SearchItemAdapter.SearchItemViewHolder> {

    /**
     * Always 0, because the constructor multiplies 0 by the density.
     */
    private int edgeSpacing = 0;

    /**
     * Per-column pixel width for profile rows: screen width over spanCount, less edgeSpacing. For
     * example, 1080 px and spanCount 3 give 360 px.
     */
    private int itemWidth = 0;

    private int spanCount = 3;
    private final List<UserProfile> items;
    /**
     * A single footer view, inflated once and hidden at first, so setFooterVisibility can change
     * it directly.
     */
    private final View footerView;

    private LayoutInflater inflater;

    private OnSearchItemListener listener;

    //このリストに含まれるユーザはウィンクボタンを無効にする
    private ArrayList<Long> callExcludedIds;
    //このリストに含まれるユーザは挨拶ボタンを無効にする
    private ArrayList<Long> winkExcludedIds;

    public SearchItemAdapter(Activity activity, List<UserProfile> items,
                             ArrayList<Long> callExcludedIds, ArrayList<Long> winkExcludedIds,
                             int spanCount,
                             OnSearchItemListener listener) {
        this.listener = listener;

        this.items = items;

        inflater = LayoutInflater.from(activity);

        footerView = inflater.inflate(R.layout.common_footer_progress, null, false);
        footerView.setVisibility(View.GONE);
        // Both id lists are iterated on each bind without a null check, so callers must pass
        // lists, though they may be empty.
        this.callExcludedIds = callExcludedIds;
        this.winkExcludedIds = winkExcludedIds;

        this.spanCount = spanCount;
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        final int width = point.x;
        final float scale = activity.getResources().getDisplayMetrics().density;
        edgeSpacing = (int) (0 * scale);
        // spanCount must be above zero, or this integer division throws.
        itemWidth = width / spanCount - edgeSpacing;
    }

    //idからpositionを算出
    public int indexOfItem(long id) {
        // The index counts null ad entries too, so the result is an adapter position. For [id 5,
        // null, id 9], asking for 9 returns 2. A missing id returns -1, and if an id repeats, the
        // first match wins.
        int index = 0;
        for (UserProfile profileObj : items) {
            if (profileObj != null && profileObj.id.equals(id)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchItemViewHolder holder, int position) {
        // Footer and ad holders have null fields, so only profile rows go on to be filled.
        if (getItemViewType(position) != SearchItemType.LIST_ITEM.type) {
            return;
        }

        final UserProfile user = items.get(position);
        if (user == null) {
            return;
        }

        CustomApplication.appContext.getString(R.string.common_citizens_of_preference, user.prefecture.name);
        String name = CustomApplication.appContext.getString(R.string.name_and_age_format, user.username, user.getAge());
        // Profiles created within the last week get their name wrapped by the common_new string.
        if (DateUtils.isWithinLastWeek(user.created)) {
            name = CustomApplication.appContext.getString(R.string.common_new, name);
        }
        holder.nameText.setText(name);
        int color;
        // The female color is used only when gender visibility is enabled; the male color is used
        // otherwise.
        if (user.getGender() == Gender.FEMALE && AppConfig.genderVisibility.isEnabled()) {
            color = CustomApplication.appContext.getResources().getColor(R.color.female_text_color);
        } else {
            color = CustomApplication.appContext.getResources().getColor(R.color.male_text_color);
        }
        holder.nameText.setTextColor(color);

        // Each bind scans the whole list, comparing boxed ids with equals and stopping at the
        // first match, so bind cost grows with the list size.
        boolean isUserCalled = false;
        for (Long id : callExcludedIds) {
            if (id.equals(user.id)) {
                isUserCalled = true;
                break;
            }
        }
        boolean isUserWinked = false;
        for (Long id : winkExcludedIds) {
            if (id.equals(user.id)) {
                isUserWinked = true;
                break;
            }
        }

        // When both the viewed profile and the cached signed-in user are female, both buttons are
        // hidden. With no cached user, the else branch runs and both buttons show.
        if (UserSession.getCachedUser() != null
                && user.genderType.equals(Gender.FEMALE.getValue()) && UserSession.getCachedUser().genderType.equals(Gender.FEMALE.getValue())) {
            holder.winkButton.setVisibility(View.GONE);
            holder.greetingButton.setVisibility(View.GONE);
        } else {
            // Visibility and enabled state are set on every bind because a recycled holder may
            // carry a hidden or disabled button from a previous profile.
            holder.winkButton.setVisibility(View.VISIBLE);
            setWinkEnabled(holder.winkButton, !isUserCalled);
            holder.greetingButton.setVisibility(View.VISIBLE);
            setGreetingEnabled(holder.greetingButton, !isUserWinked);
        }

        // プロフィール画像ロード
        ProfileImageLoader profileImageLoader = new ProfileImageLoader(holder.profileImage, user, holder.profileProgress);
        profileImageLoader.setImageSize(ImageSize.LARGE);
        profileImageLoader.load();

        // Both branches set visibility, so a recycled holder never keeps an earlier profile's
        // standby marker.
        if (user.standbyCallPhone) {
            holder.standbyLayout.setVisibility(View.VISIBLE);
        } else {
            holder.standbyLayout.setVisibility(View.GONE);
        }

        // Listeners are set anew on each bind so each one captures the profile currently shown.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(user);
                }
            }
        });

        holder.winkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Hands the listener the holder's wink button, which is the same view that was
                    // tapped.
                    listener.onWinkClick(user, holder.winkButton);
                }
            }
        });

        // onGreetingClick passes holder.greetingButton, which is the tapped view v, since this
        // listener is set on that button.
        holder.greetingButton.setOnClickListener(v -> onGreetingClick(user, holder, v));

        holder.lastLoginView.setData(user.lastLogin);
    }

    @NonNull
    @Override
    public SearchItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Only profile rows get a fixed width; footer and ad rows keep their own layout width.
        if (viewType == SearchItemType.FOOTER.type) {
            view = footerView;
        } else if (viewType == SearchItemType.AD_NEND.type) {
            view = inflater.inflate(R.layout.ad_rectangle_row_nend, parent, false);
        } else if (viewType == SearchItemType.AD_APP_LOVIN_MAX.type) {
            view = inflater.inflate(R.layout.ad_rectangle_row_app_lovin_max, parent, false);
        } else { // LIST_ITEM
            view = inflater.inflate(R.layout.fragment_search_row, parent, false);
            // Forces the row's main view to the column width with content height, so all columns
            // match.
            view.findViewById(R.id.activity_search_row_main).setLayoutParams(new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new SearchItemAdapter.SearchItemViewHolder(view);
    }

    /**
     * Accepts a View visibility constant and applies it to the one shared footer view.
     */
    public void setFooterVisibility(int visibility) {
        footerView.setVisibility(visibility);
        notifyItemChanged(getItemCount());
    }

    @Override
    public int getItemCount() {
        // フッターを分の+1をして返す
        return items.size() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        // A negative position such as -1 is treated as the footer instead of indexing the list.
        // With 10 items, position 10 is the footer, and a null entry gives an ad row.
        return (position >= items.size() || position < 0 ? SearchItemType.FOOTER :
                items.get(position) == null ? SearchItemType.AD_NEND : SearchItemType.LIST_ITEM).type;
    }

    public void setGreetingEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    public void setWinkEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    private void onGreetingClick(UserProfile user, SearchItemViewHolder holder, View view) {
        if (listener != null) {
            listener.onGreetingClick(user, holder.greetingButton);
        }
    }

    public static class SearchItemViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        TextView nameText;
        ImageView profileImage;
        ProgressBar profileProgress;
        View standbyLayout;
        View greetingButton;
        View winkButton;
        LastLoginView lastLoginView;

        /**
         * Fields are set only when the view's id is the search row root. For footer and ad views
         * they stay null, and onBindViewHolder relies on this by returning early for those types.
         */
        public SearchItemViewHolder(View itemView) {
            super(itemView );
            if (itemView.getId() != R.id.search_root) {
                return;
            }
            this.rootView = itemView;
            this.nameText = itemView.findViewById(R.id.fragment_search_row_name);
            this.profileProgress = itemView.findViewById(R.id.profileImageProgress);
            this.profileImage = itemView.findViewById(R.id.activity_search_row_profileImageIv);
            this.standbyLayout = itemView.findViewById(R.id.fragment_search_row_standby);
            this.greetingButton = itemView.findViewById(R.id.activity_search_row_greeting_button);
            this.winkButton = itemView.findViewById(R.id.activity_search_row_wink_button);
            this.lastLoginView = itemView.findViewById(R.id.lastLoginView);
        }
    }

    /**
     * These ints are the view type values passed between getItemViewType and onCreateViewHolder,
     * so they must stay distinct.
     */
    public enum SearchItemType {
        LIST_ITEM(0), AD_NEND(1), AD_APP_LOVIN_MAX(2), FOOTER(3);

        public final int type;

        SearchItemType(int i) {
            this.type = i;
        }
    }

    public static class GridWithProgressLayoutManager extends GridLayoutManager {
        public GridWithProgressLayoutManager(final Context context, final int spanCount,
                                             final SearchItemAdapter listAdapter) {
            super(context, spanCount);

            setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Footer and ad positions take every column, which places each on a full row,
                    // while profiles take one column each. The span count passed here should match
                    // the adapter's so that rows of profiles fill the width set by itemWidth.
                    if (listAdapter != null && listAdapter.getItemViewType(position) != SearchItemType.LIST_ITEM.type) {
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

        public SpacingItemDecoration(int leftSpacing, int topSpacing) {
            this.leftSpacing = leftSpacing;
            this.topSpacing = topSpacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // All four sides get offsets, so adjacent items sit 2 × leftSpacing apart sideways and
            // 2 × topSpacing apart vertically, with half that at the grid edges.
            outRect.left = leftSpacing;
            outRect.right = leftSpacing;
            outRect.bottom = topSpacing;
            outRect.top = topSpacing;
        }
    }

    /**
     * Receives row taps. onItemClick comes from the whole row, and the other two callbacks also
     * get the tapped button. Nothing is called when the adapter was given no listener.
     */
    public interface OnSearchItemListener {
        void onItemClick(UserProfile user);

        void onWinkClick(UserProfile user, View button);

        void onGreetingClick(UserProfile user, View button);
    }
}
