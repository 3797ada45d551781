/*
 * Binds mail messages to list rows, showing each message with its sender's picture, name, last
 * login and call icons. getView reuses a recycled row when its tag already holds a ViewHolder,
 * otherwise it inflates a new row and stores a fresh holder as its tag. The sender is the
 * session's current user when the sender id matches theirs, and is otherwise looked up by id in
 * the map given at construction. Each bind resets every sender-dependent view it touches, because
 * recycled rows keep whatever the previous item set.
 */
package app.ui.messagesearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import mail.MailMessage;

import app.model.gender.Gender;
import app.model2.UserProfile;

import java.util.Map;
import java.util.Objects;

import jp.garlero.R;
import jp.garlero.ui.customview.LastLoginView;
import jp.garlero.util.app.CustomApplication;

import app.util.AppConfig;
import app.util.ProfileImageLoader;

import app.util2.DateUtils;

import app.model.UserSession;

/**
 * メッセージ検索DetailAdapter
 */
public final class MessageSearchDetailAdapter extends ArrayAdapter<MailMessage> {

    /** ユーザーリスト(key:id) */
    private final Map<Long, UserProfile> users;

    /**
     * The wildcard map is cast unchecked to the field's type and kept as the same reference, so
     * later changes to it are seen by later getView calls.
     */
    public MessageSearchDetailAdapter(final Context context, final int resource, final Map<Long, ? extends UserProfile> users) {
        super(context, resource);
        this.users = (Map<Long, UserProfile>) users;
    }

    @Override
    public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
        View returnVal = convertView;
        // A convertView whose tag is not a ViewHolder is not reused; a new row is inflated
        // instead.
        Object tag = (convertView != null ? convertView.getTag() : null);
        ViewHolder holder;
        if (returnVal != null && tag instanceof ViewHolder) {
            holder = (ViewHolder) tag;
        } else {
            returnVal = LayoutInflater.from(getContext()).inflate(R.layout.activity_message_search_detail_row, null);
            holder = new ViewHolder(returnVal);
            returnVal.setTag(holder);
        }

        // A null item leaves the row as it was and returns it unchanged.
        final MailMessage item = getItem(position);
        if (item != null) {
            UserProfile currentUser = UserSession.getCurrentUser();
            // Example: with a current user of id 5, a message from 5 uses the session user and one
            // from 7 uses users.get(7). With no current user, a null fromId equals null and takes
            // the session branch.
            UserProfile user = !Objects.equals(item.fromId, currentUser != null
                    ? currentUser.id
                    : null)
                    ? this.users.get(item.fromId)
                    : UserSession.getCurrentUser();
            // A sender missing from the map has the recycled row's sender views cleared.
            if (user != null) {
                // ユーザー画像
                ProfileImageLoader loader = new ProfileImageLoader(holder.getProfileImage(), user, holder.getProgressBar());
                loader.load();
                // ユーザー名
                if (user.id == null || user.id != 1L) {
                    holder.getUserNameText().setText(CustomApplication.appContext.getString(R.string.name_and_age_format, user.username, user.getAge()));
                } else {
                    holder.getUserNameText().setText(user.username);
                }
                // メッセージ
                holder.getMessageText().setText(HtmlCompat.fromHtml(item.getText(), HtmlCompat.FROM_HTML_MODE_LEGACY));
                // 送信日
                holder.getCreatedDateText().setText(DateUtils.formatTimeOrRelative(item.getSentDate(), "yyyy/M/d"));
                // 最終ログイン
                holder.getLastLoginView().setData(user.lastLogin);
                // 電話・ビデオ通話
                updatePermissionIcons(holder, user);

                int textColor;
                if (user.id == null || user.id != 1L) {
                    // Male users always get the male color; other users get the female color only
                    // when highlighting is enabled. For example, a female user with highlighting
                    // off gets male_text_color.
                    textColor = (user.getGender() == Gender.MALE)
                            ? ContextCompat.getColor(getContext(), R.color.male_text_color)
                            : (AppConfig.genderVisibility.shouldHighlightFemale()
                            ? ContextCompat.getColor(getContext(), R.color.female_text_color)
                            : ContextCompat.getColor(getContext(), R.color.male_text_color));
                } else {
                    // Id 1 uses its own color whatever its gender.
                    textColor = ContextCompat.getColor(getContext(), R.color.official_user_text_color);
                }
                // The color is set on every bind, so a recycled row never keeps the previous
                // sender's color.
                holder.getUserNameText().setTextColor(textColor);

                // ユーザーアイコンをタップイベント
                holder.getProfileImage().setOnClickListener(new OpenUserClickListener(user, this, holder));
            } else {
                holder.getProfileImage().setImageDrawable(null);
                holder.getProfileImage().setOnClickListener(null);
                holder.getUserNameText().setText(null);
                holder.getMessageText().setText(HtmlCompat.fromHtml(item.getText(), HtmlCompat.FROM_HTML_MODE_LEGACY));
                holder.getCreatedDateText().setText(DateUtils.formatTimeOrRelative(item.getSentDate(), "yyyy/M/d"));
                holder.getCallPhoneIcon().setVisibility(View.GONE);
                holder.getVideoCallIcon().setVisibility(View.GONE);
            }
        }
        return returnVal;
    }

    /**
     * Both icons are set on every call, visible only when the matching permit flag is true, so
     * recycled rows drop stale icons.
     */
    private void updatePermissionIcons(final ViewHolder holder, final UserProfile user) {

        if (user.callPhonePermit) {
            holder.getCallPhoneIcon().setVisibility(View.VISIBLE);
        } else {
            holder.getCallPhoneIcon().setVisibility(View.GONE);
        }

        if (user.videoCallPermit) {
            holder.getVideoCallIcon().setVisibility(View.VISIBLE);
        } else {
            holder.getVideoCallIcon().setVisibility(View.GONE);
        }
    }

    /**
     * Viewパターンに則ったViewHolder
     */
    public static final class ViewHolder {
        /**
         * Each child view is looked up once per inflated row and reused on every later bind of
         * that row.
         */
        private final ImageView profileImage;
        private final ProgressBar progressBar;
        private final LastLoginView lastLoginView;
        private final ImageView callPhoneIcon;
        private final ImageView videoCallIcon;
        private final TextView userNameText;
        private final TextView messageText;
        private final TextView createdDateText;

        /**
         * The ids must exist in activity_message_search_detail_row, the layout getView inflates.
         */
        public ViewHolder(@NonNull final View convertView) {
            convertView.findViewById(R.id.profileImageArea);
            this.profileImage = convertView.findViewById(R.id.profileImageIv);
            this.progressBar = convertView.findViewById(R.id.profileImageProgress);
            this.lastLoginView = convertView.findViewById(R.id.lastLoginView);
            this.callPhoneIcon = convertView.findViewById(R.id.callPhoneIv);
            this.videoCallIcon = convertView.findViewById(R.id.videoCallIv);
            this.userNameText = convertView.findViewById(R.id.userNameTv);
            this.messageText = convertView.findViewById(R.id.messageTv);
            this.createdDateText = convertView.findViewById(R.id.createdDateTv);
        }

        public final ImageView getProfileImage() {
            return profileImage;
        }

        public final ProgressBar getProgressBar() {
            return progressBar;
        }

        public final LastLoginView getLastLoginView() {
            return lastLoginView;
        }

        public final ImageView getCallPhoneIcon() {
            return callPhoneIcon;
        }

        public final ImageView getVideoCallIcon() {
            return videoCallIcon;
        }

        public final TextView getUserNameText() {
            return userNameText;
        }

        public final TextView getMessageText() {
            return messageText;
        }

        public final TextView getCreatedDateText() {
            return createdDateText;
        }
    }

}
