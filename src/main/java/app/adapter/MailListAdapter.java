/*
 * Binds mail-list rows, with each item's ItemType picking one of four layouts: two ad rows that
 * are inflated once and returned unchanged, a header showing a count from the callback, or a
 * message row. A message row pulls the partner's profile from MailListManager's cache and fills in
 * the name, preview, date, unread state, call and video icons, and a favorite toggle. The favorite
 * toggle hands requests to MailListManager and swaps the star for a spinner while
 * FavoriteUserManager reports the user as pending. Selection mode, checked state and check changes
 * all go through MailListCallback.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import app.model.StampListCache;
import app.model.UserSession;

import app.model2.UserProfile;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.garlero.R;
import jp.garlero.service.MailListManager;
import jp.garlero.service.FavoriteUserManager;
import jp.garlero.ui.activity.UserActivity;
import jp.garlero.ui.customview.CheckableRelativeLayout;
import jp.garlero.ui.customview.LastLoginView;
import jp.garlero.util.app.CustomApplication;

import app.model.gender.Gender;
import app.util.AppConfig;
import app.util.ProfileImageLoader;
import app.util2.DateUtils;
import messaging.MessageType;
import media.MediaType;

public class MailListAdapter extends ArrayAdapter<MailListManager.ListItem> {

    /**
     * Kept as the header row's tag, so a recycled view can be recognised as a header and reused
     * without another lookup.
     */
    private final static class HeaderViewHolder {
        public TextView messageNumText;

        public HeaderViewHolder(View view) {
            messageNumText = view.findViewById(R.id.messageNumTv);
        }
    }

    /**
     * Weak, so the adapter does not keep the activity alive; the favorite click handler ignores
     * taps once the reference is cleared or the activity is destroyed.
     */
    private final WeakReference<FragmentActivity> activityRef;
    /**
     * May be null; every use checks it, giving a header count of 0, no selection mode and no
     * restored checked state.
     */
    private MailListCallback callback;

    /**
     * Implemented by the host, which owns selection: the adapter only asks for the header count,
     * selection mode and checked items, and it reports each change.
     */
    public interface MailListCallback {
        int getHeaderCount();
        void onItemChecked(MailListManager.ListItem item, boolean isChecked);
        boolean isSelectionMode();
        boolean isItemChecked(MailListManager.ListItem item);
    }

    public MailListAdapter(@NonNull FragmentActivity activity, int resource, MailListCallback callback) {
        super(activity, resource);
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item or a null type falls back to the MESSAGE ordinal, so the result always lies
        // within 0..getViewTypeCount()-1, the range ListView needs to recycle views by type.
        final MailListManager.ListItem data = getItem(position);

        if (data != null) {
            final MailListManager.ItemType rowType = data.type;
            if (rowType != null)
                return rowType.ordinal();
        }

        return MailListManager.ItemType.MESSAGE.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per ItemType constant; ListView only passes a convertView that
        // came from the same type, which lets the ad branches return it untouched.
        return MailListManager.ItemType.values().length;
    }

    @SuppressLint("InflateParams")
    private View createHeaderView(View convertView) {
        HeaderViewHolder headerViewHolder = null;
        Object tag = convertView != null ? convertView.getTag() : null;

        // A null view, or one whose tag is not a HeaderViewHolder, gets a freshly inflated header
        // layout with a new holder stored as its tag.
        if (convertView == null || !(tag instanceof HeaderViewHolder)) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fragment_mail_list_in_folder_row_header, null);

            headerViewHolder = new HeaderViewHolder(convertView);
            convertView.setTag(headerViewHolder);

        } else {
            headerViewHolder = (HeaderViewHolder) tag;
        }

        if (headerViewHolder != null && headerViewHolder.messageNumText != null) {
            // The title is formatted with the callback's header count, or with 0 when there is no
            // callback.
            headerViewHolder.messageNumText.setText(
                    CustomApplication.appContext.getString(R.string.mail_folder_fragment_header_title,
                            callback != null ? callback.getHeaderCount() : 0 )
            );
        }

        return convertView;
    }

    private void openUserProfile(UserProfile userProfile, View v) {
        final Intent intent = UserActivity.createIntent(getContext(), userProfile);
        getContext().startActivity(intent);
    }

    /**
     * Forwards the selection checkbox's new state for this item to the callback.
     */
    private void onFavoriteCheckedChanged(MailListManager.ListItem item, CompoundButton animateView, boolean isChecked) {
        if (callback != null)
            callback.onItemChecked(item, isChecked);
    }

    /**
     * Flips the checkbox and reports the resulting state; setChecked also fires the checkbox's
     * change listener when one is attached.
     */
    private void toggleCheckBox(CheckBox checkBox, MailListManager.ListItem item, View v) {
        checkBox.setChecked(!checkBox.isChecked());

        if (callback != null)
            callback.onItemChecked(item, checkBox.isChecked());
    }

    // Shows the progress bar while a favorite request for the user is pending;
    // rebinds the whole list when the row has been recycled for another user.
    private static void updateRowVisibility(MailListAdapter adapter, ViewGroup progressParentLayout, View favoriteIconIv, ProgressBar favoriteProgressBar, long userId, boolean isAnimation) {
        // The tag holds the user id set in getView; when it is missing or belongs to another user,
        // the row has been rebound, so the whole list is refreshed instead of these views being
        // touched.
        if (progressParentLayout.getTag() == null || !progressParentLayout.getTag().equals(userId)) {
            adapter.notifyDataSetChanged();
            return;
        }

        final FavoriteUserManager mgr = FavoriteUserManager.INSTANCE;
        final boolean isPending = mgr.isPendingUserId(userId);
        // Pending hides the star with INVISIBLE so it keeps its space and shows the spinner;
        // otherwise the star shows and the spinner is GONE.
        final int imageVisibility = isPending ? View.INVISIBLE : View.VISIBLE;
        final int progressVisibility = isPending ? View.VISIBLE : View.GONE;

        // An animated update with nothing to change returns early so no empty transition starts; a
        // non-animated call always applies both visibilities.
        if ((favoriteIconIv.getVisibility() == imageVisibility && favoriteProgressBar.getVisibility() == progressVisibility) && isAnimation) {
            return;
        }

        if (isAnimation) {
            // A 150 ms AutoTransition animates the swap between star and spinner inside the button
            // layout.
            TransitionManager.beginDelayedTransition(progressParentLayout, new AutoTransition().setDuration(150));
        }
        favoriteIconIv.setVisibility(imageVisibility);
        favoriteProgressBar.setVisibility(progressVisibility);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MailListManager.ListItem data = getItem(position);

        if (data != null) {
            // Ad rows are inflated once and returned without binding; because views are recycled
            // by type, a non-null convertView already has this layout.
            if (data.type == MailListManager.ItemType.RECTANGLE_AD_NEND) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = inflater.inflate(R.layout.ad_rectangle_row_nend, null);
                }

                return convertView;

            } else if (data.type == MailListManager.ItemType.RECTANGLE_AD_APP_LOVIN_MAX) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = inflater.inflate(R.layout.ad_rectangle_row_app_lovin_max, null);
                }

                return convertView;

            } else if (data.type == MailListManager.ItemType.HEADER) {
                return createHeaderView(convertView);
            }
        } else {
            // A null item returns the recycled view as given, which may be null.
            return convertView;
        }

        // Every other type, including MESSAGE, uses the message row layout, which is inflated only
        // when no view is recycled.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.fragment_mail_list_in_folder_row, null);
        }

        // Views are looked up by id on every bind; no holder is kept for message rows.
        final CheckBox checkBox = convertView.findViewById(R.id.checkBox);
        final View overlayView = convertView.findViewById(R.id.overlayView);
        final View profileImageArea = convertView.findViewById(R.id.profileImageArea);
        final ImageView profileImageIv = convertView.findViewById(R.id.profileImageIv);
        final TextView userNameTv = convertView.findViewById(R.id.userNameTv);
        final TextView createdDateTv = convertView.findViewById(R.id.createdDateTv);
        final View videoCallIv = convertView.findViewById(R.id.videoCallIv);
        final View callPhoneIv = convertView.findViewById(R.id.callPhoneIv);
        final View parentLayout = convertView.findViewById(R.id.parentLayout);
        final ProgressBar profileImageProgress = convertView.findViewById(R.id.profileImageProgress);
        final CheckableRelativeLayout favoriteImageParentLayout = convertView.findViewById(R.id.favoriteBtn);
        final ImageView favoriteIconIv = convertView.findViewById(R.id.favoriteIv);
        final ProgressBar favoriteProgressBar = convertView.findViewById(R.id.favoriteProgress);
        final TextView unreadBadge = convertView.findViewById(R.id.unreadBadge);
        final TextView messageTv = convertView.findViewById(R.id.messageTv);
        final LastLoginView lastLoginView = (LastLoginView) convertView.findViewById(R.id.lastLoginView);
        final View mediaIcon = convertView.findViewById(R.id.mediaIcon);

        // The partner's profile comes from MailListManager's message cache, keyed by partnerId;
        // without it the row is returned before any field is filled.
        UserProfile userProfile = MailListManager.getInstance(getContext()).getMessageCache().get(data.message.partnerId);
        if (userProfile == null) {

            return convertView;
        }

        ProfileImageLoader imageLoader =
                new ProfileImageLoader(profileImageIv, userProfile, profileImageProgress);
        imageLoader.load();

        // The user with id 1 is shown by name alone; everyone else gets the name-and-age format.
        if (1L == userProfile.id) {
            userNameTv.setText(userProfile.username);

        } else {
            userNameTv.setText(CustomApplication.appContext.getString(R.string.name_and_age_format,
                    userProfile.username, userProfile.getAge()));
        }

        // Reset first because the row may be recycled from a media message.
        mediaIcon.setVisibility(View.GONE);
        final boolean isMediaMessage = MessageType.isMediaMessageType(data.message.messageType);

        if (isMediaMessage) {
            final MessageType messageType = MessageType.valueOf(data.message.messageType);
            // For media messages the label comes from MediaType; the partner's name is passed only
            // when the partner sent the message, and null is passed when the current user is the
            // sender. An unparsed type gives an empty label, and the raw message text is shown
            // instead.
            final String mediaPlaceholderText = messageType != null
                    ? MediaType.Companion
                    .fromMessageType(messageType)
                    .getMailHeaderLabel(data.message.senderId == UserSession.getCurrentUser().id ? null : userProfile.username)
                    : "";

            messageTv.setText(mediaPlaceholderText.isEmpty() ? data.message.message : mediaPlaceholderText);
            mediaIcon.setVisibility(View.VISIBLE);
            // Selected marks the media icon while the conversation has unread messages.
            mediaIcon.setSelected(data.message.unreadCount > 0);
        } else {
            // Stamp messages show a label built from the sender id and partner name; plain text
            // messages show their own text.
            messageTv.setText(MessageType.isStampMessageType(data.message.messageType)
                ? StampListCache.INSTANCE.getMailHeaderLabel(data.message.senderId, userProfile.username)
                : data.message.message);
        }

        createdDateTv.setText(DateUtils.formatTimeOrRelative(data.message.sentAt, "yyyy/M/d"));

        Typeface typeface;
        // Both branches set the badge, typeface and colour, so a recycled row never keeps the
        // previous conversation's unread look; for example, an unreadCount of 3 shows the badge
        // "3" with a bold name and preview.
        if (data.message.unreadCount > 0) {
            unreadBadge.setVisibility(View.VISIBLE);
            unreadBadge.setText(String.valueOf(data.message.unreadCount));

            typeface = Typeface.DEFAULT_BOLD;

            messageTv.setTypeface(Typeface.DEFAULT_BOLD);
            messageTv.setTextColor(
                    ContextCompat.getColor(CustomApplication.appContext, R.color.text_color_default));

        } else {
            unreadBadge.setVisibility(View.GONE);
            typeface = Typeface.DEFAULT;

            messageTv.setTypeface(Typeface.DEFAULT);
            messageTv.setTextColor(
                    ContextCompat.getColor(CustomApplication.appContext, R.color.text_color_deep_gray));
        }
        userNameTv.setTypeface(typeface);

        // The checked state mirrors MailListManager's favorite set each time the row is bound.
        favoriteImageParentLayout.setChecked(MailListManager.getInstance(getContext()).isFavorite(userProfile.id));
        // A new listener is attached on every bind, capturing this row's views and profile.
        favoriteImageParentLayout.setOnClickListener(new View.OnClickListener() {

            // Runs when the request starts and re-evaluates visibilities so the spinner appears
            // while the user is pending.
            private void reloadRow(CheckableRelativeLayout favoriteBtn, ImageView favoriteIv, ProgressBar favoriteProgress, UserProfile user) {
                updateRowVisibility(MailListAdapter.this, favoriteBtn, favoriteIv, favoriteProgress, user.id, true);
            }

            // Runs when the request finishes, rereading the favorite state into the checked layout
            // and then swapping the spinner back.
            private void refreshRow(CheckableRelativeLayout favoriteBtn, UserProfile user, ImageView favoriteIv, ProgressBar favoriteProgress) {
                favoriteBtn.setChecked(MailListManager.getInstance(getContext()).isFavorite(user.id));
                updateRowVisibility(MailListAdapter.this, favoriteBtn, favoriteIv, favoriteProgress, user.id, true);
            }

            @Override
            public void onClick(View v) {
                // Locks this listener object, so two onClick calls on it run one after the other.
                synchronized (this) {
                    FragmentActivity activity = activityRef.get();
                    if (activity == null || activity.isDestroyed()) return;

                    final Runnable restore = () -> this.reloadRow(favoriteImageParentLayout, favoriteIconIv, favoriteProgressBar, userProfile);
                    final Runnable execute = () -> this.refreshRow(favoriteImageParentLayout, userProfile, favoriteIconIv, favoriteProgressBar);

                    // A user who is not yet a favorite is added and otherwise removed; both paths
                    // use the same start and finish actions.
                    if (!MailListManager.getInstance(getContext()).isFavorite(userProfile.id)) {
                        MailListManager.getInstance(getContext()).addFavorite(activity, userProfile.id, userProfile.username, new FavoriteUserManager.InsertCallback() {
                            @Override
                            public void onStarted() {
                                restore.run();
                            }

                            @Override
                            public void onFinished(boolean result) {
                                execute.run();
                            }
                        });
                    } else {
                        MailListManager.getInstance(getContext()).removeFavorite(activity, userProfile.id, userProfile.username, new FavoriteUserManager.AutoDeleteCallback() {
                            @Override
                            public void onStarted() {
                                restore.run();
                            }

                            @Override
                            public void onFinished(boolean result, List<Long> userIds) {
                                execute.run();
                            }
                        });
                    }
                }
            }
        });

        // When the tag is absent or names another user, the row was recycled, so any transition
        // still running for the old user is ended.
        if (favoriteImageParentLayout.getTag() != null && favoriteImageParentLayout.getTag().equals(userProfile.id)) {
        } else {
            TransitionManager.endTransitions(favoriteImageParentLayout);
        }

        // The tag must be set before the call below; otherwise updateRowVisibility would see a
        // mismatch and call notifyDataSetChanged during binding.
        favoriteImageParentLayout.setTag(userProfile.id);
        updateRowVisibility(MailListAdapter.this, favoriteImageParentLayout, favoriteIconIv, favoriteProgressBar, userProfile.id, false);

        lastLoginView.setData(userProfile.lastLogin);

        // The call and video icons follow the partner's permit flags and are set in both
        // directions for recycled rows.
        if (userProfile.callPhonePermit) {
            callPhoneIv.setVisibility(View.VISIBLE);

        } else {
            callPhoneIv.setVisibility(View.GONE);
        }

        if (userProfile.videoCallPermit) {
            videoCallIv.setVisibility(View.VISIBLE);

        } else {
            videoCallIv.setVisibility(View.GONE);
        }

        // Id 1 takes official_user_text_color; otherwise a non-MALE gender with gender visibility
        // enabled takes female_text_color, and everything else, including any gender while
        // visibility is off, takes male_text_color.
        final int textColor = userProfile.id == 1L
            ? R.color.official_user_text_color
            : (Gender.MALE != userProfile.getGender()
                && AppConfig.genderVisibility.isEnabled())
            ? R.color.female_text_color
            : R.color.male_text_color;

        userNameTv.setTextColor(ContextCompat.getColor(getContext(), textColor));
        profileImageIv.setOnClickListener(v -> openUserProfile(userProfile, v));

        // In selection mode the checkbox and a covering overlay appear, and the overlay's tap
        // handler toggles the checkbox.
        if (callback != null && callback.isSelectionMode()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        if (callback != null && callback.isSelectionMode()) {
            overlayView.setVisibility(View.VISIBLE);
        } else {
            overlayView.setVisibility(View.GONE);
        }
        // The listener is attached before the state is restored, so the setChecked below reports
        // the restored state through onItemChecked whenever it differs from the recycled
        // checkbox's state.
        checkBox.setOnCheckedChangeListener(
                (cb, isChecked) -> onFavoriteCheckedChanged(data, cb, isChecked));
        overlayView.setOnClickListener(v -> toggleCheckBox(checkBox, data, v));

        if (callback != null)
            checkBox.setChecked(callback.isItemChecked(data));

        return convertView;
    }
}
