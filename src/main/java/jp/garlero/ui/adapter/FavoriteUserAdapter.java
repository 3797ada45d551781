/*
 * Shows a favorites list as one row per FavoriteUserInfo, followed by a single footer holding a
 * progress bar that setFooterVisible shows or hides. Rows draw the profile image, last login, name
 * and colour, call availability and the latest message line, and send row taps and remove taps to
 * OnUserActionListener. A remove tap hands the listener an AutoDeleteCallback whose events redraw
 * the remove button; the button shows an icon or a spinner according to FavoriteUserManager's
 * pending state. The user id stored as the button's tag ties each holder to the user it shows, so
 * callbacks for a recycled holder rebind the position instead. removeUsers edits the list passed
 * in and notifies removals itself.
 */
package jp.garlero.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import app.model.UserSession;
import app.model.gender.Gender;
import app.model2.UserProfile;
import app.util.AppConfig;
import app.util.ProfileImageLoader;
import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import jp.garlero.R;
import jp.garlero.service.FavoriteUserManager;
import jp.garlero.ui.customview.LastLoginView;
import jp.garlero.util.app.CustomApplication;

import favorite.FavoriteUserInfo;

/**
 * お気に入りリスト用adapter
 */
public final class FavoriteUserAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * お気に入りユーザー一覧
     */
    private final List<FavoriteUserInfo> items;
    /**
     * onClickListener
     */
    private final OnUserActionListener listener;
    /**
     * LayoutInflater
     */
    private final LayoutInflater layoutInflater;
    /**
     * ProgressBar for footer
     */
    @SuppressLint("InflateParams")
    private final View footerView;

    static {
        new FavoriteUserAdapterCompanion();
    }

    /**
     * @param context               Context
     * @param userList              お気に入りユーザー情報一覧
     * @param listener              [OnUserActionListener]
     */
    public FavoriteUserAdapter(final Context context,
                               final List<FavoriteUserInfo> userList,
                               final OnUserActionListener listener) {
        super();
        this.items = userList;
        this.listener = listener;
        this.layoutInflater = LayoutInflater.from(context);
        // The footer is inflated once with no parent and starts GONE; every footer holder wraps
        // this same view, so its visibility persists across rebinding.
        this.footerView = layoutInflater.inflate(R.layout.common_footer_progress, null, false);
        this.footerView.setVisibility(View.GONE);
    }

    /**
     * 指定されたユーザー一覧をadapterから削除する
     *
     * @param targetUserIds 削除対象のユーザーの会員ID一覧
     */
    public final void removeUsers(final List<Long> targetUserIds) {
        // Positions are indices from before any removal, taken from a snapshot of ids; ids not
        // found (indexOf returns -1) are skipped.
        final List<Integer> removePositionList = new ArrayList<>();
        final List<Long> userIdList =
                items.stream()
                        .map(FavoriteUserInfo::getUserId)
                        .collect(Collectors.toList());
        targetUserIds.forEach(userId -> {
            final int position = userIdList.indexOf(userId.longValue());
            if (position >= 0) {
                // Each position is prepended, so removal runs in reverse of the order the ids were
                // given: for ids [10,20,30] and targets [10,30], positions 0 then 2 become [2,0],
                // so 30 at index 2 goes before 10 at index 0 and index 0 is still valid.
                removePositionList.add(0, position);
            }
        });

        removePositionList.forEach(position -> {
            // The int cast selects List.remove(int index); with the boxed Integer,
            // List.remove(Object) would be called and would search for an Integer element instead.
            items.remove((int)position);
            // Notifying with the index removed at that moment keeps RecyclerView's positions in
            // step with the list.
            notifyItemRemoved(position);
        });
    }

    /**
     * footerの表示/非表示
     *
     * @param visible true:表示, false:非表示
     */
    public final void setFooterVisible(final boolean visible) {
        this.footerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Always one more than the row count, for the footer, so an empty list still yields 1 item:
     * the footer.
     */
    @Override
    public int getItemCount() {
        // rows + one footer
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(final int position) {
        // Positions at or beyond the row count, and negative ones, are FOOTER (1); all others are
        // ROW (0). With 3 rows, position 3 is the footer.
        return (position < 0 || items.size() <= position ?
                        ItemViewType.FOOTER : ItemViewType.ROW)
                .getType();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FooterViewHolder) {
            // footerは初期化済みなので何もしない
        } else if (holder instanceof RowViewHolder) {
            final FavoriteUserInfo favoriteUserInfo = (position < 0 || items.size() <= position) ? null : items.get(position);
            final UserProfile user = (favoriteUserInfo == null) ? null : favoriteUserInfo.getUser();
            // A row with missing info or user is made INVISIBLE, which keeps its space, and
            // returns before any listener is set.
            if (favoriteUserInfo == null || user == null) {
                ((RowViewHolder) holder).getRootView().setVisibility(View.INVISIBLE);
                return;
            }

            // Call and video buttons show only when the user permits them and has not left. The
            // border shows only while position < getItemCount() - 2, which is every row but the
            // last: with 3 rows the count is 4, so positions 0 and 1 get a border and 2 does not.
            final RowViewHolder r_holder = (RowViewHolder)holder;
            // Set back to VISIBLE because a recycled holder may have been hidden by the branch
            // above.
            r_holder.getRootView().setVisibility(View.VISIBLE);
            // 行のクリック
            r_holder.getRootView().setOnClickListener(view -> {
                // The listener is checked at tap time; the tap passes the user from the info
                // captured when this row was bound.
                if (listener != null) {
                    listener.onRowClicked(favoriteUserInfo.getUser());
                }
            });

            // bind profileImage
            bindProfileImage(r_holder, favoriteUserInfo);

            // bind lastLogin
            r_holder.getLastLoginView().setData(user.lastLogin);

            // bind userName
            bindUserName(r_holder, favoriteUserInfo);

            // CallPhone
            r_holder.getCallPhoneButton()
                    .setVisibility((user.callPhonePermit && !user.isLeave()) ? View.VISIBLE : View.GONE);
            // VideoCall
            r_holder.getVideoCallButton()
                    .setVisibility((user.videoCallPermit && !user.isLeave()) ? View.VISIBLE : View.GONE);

            // bind latestMessage
            bindLatestMessage(r_holder, favoriteUserInfo);

            // bind removeButton
            bindRowActions(r_holder, favoriteUserInfo, position);

            // bind border
            r_holder.getBorder()
                    .setVisibility((position < getItemCount() - 1 - 1) ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Unknown view types map to ROW through fromType's fallback.
        if (ItemViewType.Companion.fromType(viewType) == ItemViewType.ROW) {
            // Inflated without a parent, so the layout's root params are not applied; explicit
            // MATCH_PARENT by WRAP_CONTENT params are set before the holder is made.
            final View rowView = layoutInflater.inflate(R.layout.activity_favorite_user_list_row, null);
            rowView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RowViewHolder(rowView);
        } else {
            // The footer branch reuses the single footer view built in the constructor rather than
            // inflating a new one.
            footerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FooterViewHolder(footerView);
        }
    }

    /**
     * 最終メッセージ日時の表示処理をbindする
     *
     * @param holder   holder
     * @param info     FavoriteUserInfo
     */
    private void bindLatestMessage(final RowViewHolder holder,
                                   final FavoriteUserInfo info) {
        // With no latest message date, the not-exist string resource is shown instead of a date.
        if (info.getLatestMessageDate() == null) {
            holder.getLatestMessageDate()
                    .setText(CustomApplication.appContext.getString(
                            R.string.activity_favorite_user_list_row_latest_not_exist_message_date));
        } else {
            UserProfile me = UserSession.getCachedUser();
            final Long myId = me == null ? null : me.id;
            // The sent text is chosen only when a cached user exists and the latest sender id
            // matches its id; a missing cached user or another sender gives the received text.
            @StringRes int res = (myId == null || info.getLatestSenderId() != myId) ?
                    R.string.activity_favorite_user_list_row_latest_received_message_date
                    : R.string.activity_favorite_user_list_row_latest_sent_message_date;
            // The date is formatted by DateUtils.formatTimeOrRelative with the "yyyy/M/d" pattern
            // and inserted into the chosen format string.
            holder.getLatestMessageDate().setText(CustomApplication.appContext.getString(
                    res,
                    DateUtils.formatTimeOrRelative(info.getLatestMessageDate(), "yyyy/M/d")));
        }
    }

    /**
     * 削除ボタンのbind
     *
     * @param holder   [RowViewHolder]
     * @param info     [FavoriteUserInfo]
     * @param position ListView上の項目位置
     */
    private void bindRowActions(final RowViewHolder holder,
                                final FavoriteUserInfo info,
                                final int position) {
        // remove button
        holder.getRemoveButton().setOnClickListener(view -> {
            if (listener == null) {
                return;
            }
            // The position is read at tap time rather than taken from bind time, since rows may
            // have been removed since binding. NO_POSITION means the holder is no longer tied to
            // an adapter item, so the tap is ignored.
            final int currentPosition = holder.getAdapterPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                return;
            }

            // 削除を実行する
            listener.onRemoveClicked(
                    info.getUser(),
                    currentPosition,
                    new FavoriteUserManager.AutoDeleteCallback() {
                        // Both start and finish redraw with animation at the tap-time position;
                        // the pending state in FavoriteUserManager decides whether the icon or the
                        // spinner shows.
                        @Override
                        public void onStarted() {
                            updateCallIcons(holder, info, currentPosition, true);
                        }

                        @Override
                        public void onFinished(final boolean success, final List<Long> allUserIds) {
                            updateCallIcons(holder, info, currentPosition, true);
                        }
                    });
        });

        // remove button state
        if (!Objects.equals(holder.getRemoveButton().getTag(), info.getUserId())) {
            TransitionManager.endTransitions(holder.getRemoveButton());
        }
        // The tag records which user this holder shows; updateCallIcons compares against it to
        // detect rebinding.
        holder.getRemoveButton().setTag(info.getUserId());
        // Bind applies the state without animation so a recycled row shows the right icon at once.
        updateCallIcons(holder, info, position, false);
    }

    /**
     * update removeButton icon state
     *
     * @param holder [RowViewHolder]
     * @param info [FavoriteUserInfo]
     * @param position Int
     * @param animate true:アニメーション適用, false:しない
     */
    private void updateCallIcons(final RowViewHolder holder,
                                 final FavoriteUserInfo info,
                                 final int position,
                                 final boolean animate) {
        // If the holder was rebound to another user since the callback was created, its views now
        // belong to someone else, so the old position is only notified for rebinding.
        if (!Objects.equals(holder.getRemoveButton().getTag(), info.getUserId())) {
            // row changed.
            notifyItemChanged(position);
            return;
        }

        // For a pending user the icon is INVISIBLE, keeping its space, and the spinner is VISIBLE;
        // otherwise the icon is VISIBLE and the spinner GONE.
        final boolean pending = FavoriteUserManager.INSTANCE.isPendingUserId(info.getUserId());
        final int removeIconVisibility = pending ? View.INVISIBLE : View.VISIBLE;
        final int removeProgressVisibility = pending ? View.VISIBLE : View.GONE;
        // Views are written whenever the state differs or animate is false, so bind always writes
        // them, while callbacks skip the work when nothing changed; only callbacks animate, with a
        // 150 ms AutoTransition on the button.
        if (holder.getRemoveIcon().getVisibility() != removeIconVisibility
                || holder.getRemoveProgress().getVisibility() != removeProgressVisibility
                || !animate) {
            if (animate) {
                TransitionManager.beginDelayedTransition(
                        holder.getRemoveButton(),
                        new AutoTransition().setDuration(150L));
            }
            holder.getRemoveIcon().setVisibility(removeIconVisibility);
            holder.getRemoveProgress().setVisibility(removeProgressVisibility);
        }
    }

    /**
     * ユーザー名のbind
     *
     * @param holder   holder
     * @param info     FavoriteUserInfo
     */
    private void bindUserName(final RowViewHolder holder,
                              final FavoriteUserInfo info) {
        final UserProfile user = info.getUser();
        // Checks run in this order: a user who has left shows the left-user text even if the id is
        // 1, id 1 shows the bare username, and everyone else gets name and age through
        // name_and_age_format.
        if (user.isLeave()) {
            holder.getUserName().setText(CustomApplication.appContext.getString(
                    R.string.activity_favorite_user_list_row_user_name_already_left));
        } else if (user.id != null && user.id == 1L) {
            // 公式ユーザー
            holder.getUserName().setText(user.username);
        } else {
            holder.getUserName().setText(
                    CustomApplication.appContext.getString(R.string.name_and_age_format, user.username, user.getAge()));
        }
        // Id 1 takes the official colour; otherwise the female colour needs both a gender other
        // than MALE and gender visibility switched on, so a female user with visibility off is
        // drawn in the male colour.
        holder.getUserName().setTextColor(ContextCompat.getColor(CustomApplication.appContext, (user.id != null && user.id == 1L) ?
                R.color.official_user_text_color
                : (user.getGender() != Gender.MALE && AppConfig.INSTANCE.isGenderVisible()) ?
                R.color.female_text_color
                : R.color.male_text_color));
    }

    /**
     * プロフィール画像のbind
     *
     * @param holder holder
     * @param info   FavoriteUserInfo
     */
    private void bindProfileImage(final RowViewHolder holder,
                                  final FavoriteUserInfo info) {
        // progress
        holder.getProfileImageProgress().setVisibility(View.GONE);
        // The image progress is hidden first. Users who have left get the default icon with no
        // load; all others are loaded by ProfileImageLoader, which is handed the progress view.
        if (info.getUser().isLeave()) {
            holder.getProfileImage()
                    .setImageDrawable(ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.default_profile_icon));
        } else {
            new ProfileImageLoader(holder.getProfileImage(), info.getUser(), holder.getProfileImageProgress()).load();
        }
    }

    /**
     * 行のViewHolder
     */
    public static final class RowViewHolder extends RecyclerView.ViewHolder {
        /**
         * rootView
         */
        private final View rootView;
        /**
         * profileImageProgress
         */
        private final ProgressBar profileImageProgress;
        /**
         * profileImageIv
         */
        private final ImageView profileImage;
        /**
         * lastLoginView
         */
        private final LastLoginView lastLoginView;
        /**
         * 電話アイコン
         */
        private final View callPhoneButton;
        /**
         * テレビ電話アイコン
         */
        private final View videoCallButton;
        /**
         * ユーザー名
         */
        private final TextView userName;
        /**
         * 最新メッセージの送信日時
         */
        private final TextView latestMessageDate;
        /**
         * removeButton
         */
        private final ViewGroup removeButton;
        /**
         * removeBtnIcon
         */
        private final ImageView removeIcon;
        /**
         * removeBtnProgress
         */
        private final ProgressBar removeProgress;
        /**
         * border
         */
        private final View border;

        /**
         * Each child view is looked up once by id here so binding does not repeat findViewById; an
         * id missing from the row layout leaves its field null.
         */
        public RowViewHolder(final View convertView) {
            super(convertView);
            this.rootView = convertView;
            this.profileImage = convertView.findViewById(R.id.profileImageIv);
            this.profileImageProgress = convertView.findViewById(R.id.profileImageProgress);
            this.lastLoginView = convertView.findViewById(R.id.lastLoginView);
            this.userName = convertView.findViewById(R.id.userNameTv);
            this.callPhoneButton = convertView.findViewById(R.id.callPhoneIv);
            this.videoCallButton = convertView.findViewById(R.id.videoCallIv);
            this.latestMessageDate = convertView.findViewById(R.id.latestMessageDateTv);
            this.removeButton = convertView.findViewById(R.id.removeBtn);
            this.removeIcon = convertView.findViewById(R.id.removeBtnIcon);
            this.removeProgress = convertView.findViewById(R.id.removeBtnProgress);
            this.border = convertView.findViewById(R.id.border);
        }

        public final View getBorder() {
            return border;
        }

        public final View getCallPhoneButton() {
            return callPhoneButton;
        }

        public final View getRootView() {
            return rootView;
        }

        public final LastLoginView getLastLoginView() {
            return lastLoginView;
        }

        public final TextView getLatestMessageDate() {
            return latestMessageDate;
        }

        public final ImageView getProfileImage() {
            return profileImage;
        }

        public final ProgressBar getProfileImageProgress() {
            return profileImageProgress;
        }

        public final ViewGroup getRemoveButton() {
            return removeButton;
        }

        public final ImageView getRemoveIcon() {
            return removeIcon;
        }

        public final ProgressBar getRemoveProgress() {
            return removeProgress;
        }

        public final TextView getUserName() {
            return userName;
        }

        public final View getVideoCallButton() {
            return videoCallButton;
        }
    }

    /**
     * Wraps the shared footer view; nothing is bound to it.
     */
    public static final class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(final View convertView) {
            super(convertView);
        }
    }

    /**
     * ListViewのtype
     */
    public enum ItemViewType {
        /**
         * These codes are what getItemViewType returns and what onCreateViewHolder decodes.
         */
        ROW(0),
        FOOTER(1);

        private final int type;

        public static final ItemViewTypeCompanion Companion = new ItemViewTypeCompanion();

        ItemViewType(final int type) {
            this.type = type;
        }

        public final int getType() {
            return type;
        }

        public static final class ItemViewTypeCompanion {

            private ItemViewTypeCompanion() {}

            /**
             * Any code without a match falls back to ROW.
             */
            public final ItemViewType fromType(final int type) {
                return Arrays.stream(values())
                        .filter(viewType -> viewType.getType() == type)
                        .findAny()
                        .orElse(ItemViewType.ROW);
            }
        }
    }

    /**
     * FavoriteUserAdapterのClickListener
     */
    public interface OnUserActionListener {
        /**
         * onRemoveClicked receives the tap-time position and a callback whose onStarted and
         * onFinished redraw that row's remove button.
         */
        void onRowClicked(UserProfile user);
        void onRemoveClicked(UserProfile user,
                             int position,
                             FavoriteUserManager.AutoDeleteCallback callback);
    }

    public static final class FavoriteUserAdapterCompanion {
        private FavoriteUserAdapterCompanion() {}
    }
}
