/*
 * Shows board messages that all belong to one UserProfile given at construction, using the same
 * row layout as the board list. getView inflates or reuses a row and hands it to the static
 * bindView, which takes the name, image, colors, report icon and call markers from that fixed
 * user, and only the date, text and id from each message. bindView is public and static, so any
 * view with these ids can be filled without an adapter instance.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.model.ReportMenu;
import app.model.UserSession;

import app.model2.UserProfile;
import app.model2.BoardMessage;
import app.model2.BoardMessage.BoardMessageType;

import jp.garlero.R;
import jp.garlero.ui.customview.LastLoginView;
import jp.garlero.util.app.CustomApplication;

import app.util.ProfileImageLoader;
import app.util.AppConfig;

import app.util2.DateUtils;

import app.model.gender.Gender;

public class UserListAdapter extends ArrayAdapter<BoardMessage> {

    private LayoutInflater inflater;
    /**
     * The author shown on every row; when null, getView returns rows without binding them.
     */
    private UserProfile user;

    public UserListAdapter(@NonNull Context context, int resource, UserProfile user) {
        super(context, resource);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.user = user;
    }

    @Override
    public int getItemViewType(int position) {
        // getView inflates one layout for all types, so the type only splits the recycling pools;
        // an empty adapter reports the board message type.
        BoardMessageType type = ((isEmpty())
                ? BoardMessageType.TYPE_BOARD_MESSAGE
                : getItem(position).type);
        return type.ordinal();
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        if (reuseView == null) {
            // Inflated without a parent; the ListView attaches it.
            reuseView = inflater.inflate(R.layout.fragment_board_row, null);
        }
        final BoardMessage message = getItem(position);
        // A null message or user returns the row as inflated or as last bound.
        if (message == null) {
            return reuseView;
        }

        if (user == null) {
            return reuseView;
        }

        return bindView(reuseView, user, message);
    }

    @Override
    public int getViewTypeCount() {
        return BoardMessageType.values().length;
    }

    /**
     * reuseView must contain every looked-up id, and user must be non-null, since its fields are
     * read without checks.
     */
    public static View bindView(View reuseView, UserProfile user, final BoardMessage message) {
        ImageView profileImageView = (ImageView) reuseView.findViewById(R.id.profileImageIv);
        ProgressBar progressBar = (ProgressBar) reuseView.findViewById(R.id.profileImageProgress);
        TextView usernameText = (TextView) reuseView.findViewById(R.id.userNameTv);
        TextView createdDateText = (TextView) reuseView.findViewById(R.id.createdDateTv);
        TextView messageText = (TextView) reuseView.findViewById(R.id.messageTv);
        ImageView reportIcon = (ImageView) reuseView.findViewById(R.id.reportIv);
        LastLoginView lastLoginView = (LastLoginView) reuseView.findViewById(R.id.lastLoginView);
        View callPhoneEnable = reuseView.findViewById(R.id.callPhoneEnable);
        View videoCallEnable = reuseView.findViewById(R.id.videoCallEnable);

        new ProfileImageLoader(profileImageView, user, progressBar).load();
        usernameText.setText(CustomApplication.appContext.getString(
                R.string.name_and_age_format, user.username, user.getAge()));
        createdDateText.setText(DateUtils.formatDateOrTime(message.created));
        messageText.setText(message.message);
        // Same color rule as the other lists: any gender other than MALE gets the female color
        // only while genderVisibility is visible.
        usernameText.setTextColor(CustomApplication.appContext.getResources().getColor(
                (user.getGender() != Gender.MALE
                        && AppConfig.genderVisibility.isVisible())
                        ? R.color.female_text_color
                        : R.color.male_text_color));
        // The own-message check compares the signed-in user's id with this fixed user, so it gives
        // the same answer for every row.
        boolean isAccessOwnMessage = UserSession.getCachedUser() != null
                && UserSession.getCachedUser().id.equals(user.id);
        reportIcon.setVisibility(isAccessOwnMessage ? View.INVISIBLE : View.VISIBLE);
        reportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast works only when the icon's context is an AppCompatActivity, which
                // depends on the context the row was inflated with.
                ReportMenu.showReportMenu((AppCompatActivity) v.getContext(), v, user, message.id);
            }
        });
        lastLoginView.setData(user.lastLogin);
        // The markers follow the user's own permit flags, independent of who is viewing.
        callPhoneEnable.setVisibility(user.callPhonePermit ? View.VISIBLE : View.GONE);
        videoCallEnable.setVisibility(user.videoCallPermit ? View.VISIBLE : View.GONE);

        return reuseView;
    }
}
