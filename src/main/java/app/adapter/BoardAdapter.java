/*
 * Shows board Messages in a ListView, mixing normal message rows with two ad row types and an
 * empty-list footer. getView picks a layout from getItemViewType, which is the ordinal of
 * Message.MessageType, and getViewTypeCount reports every enum value so recycled views only come
 * back for rows of the same type. Message rows are filled by bindItemView, which delegates the
 * call button to bindCallButton; taps on that button go through dispatchCallClick to the
 * BoardCallListener. The signed-in user from UserSession.getCachedUser decides whether the report
 * icon and the call button are shown.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.model.ReportMenu;
import app.model.UserSession;

import app.model2.UserProfile;
import app.model2.Message;
import app.model2.Message.MessageType;

import java.util.ArrayList;

import jp.garlero.R;
import jp.garlero.ui.customview.LastLoginView;
import jp.garlero.util.app.CustomApplication;

import app.util.ProfileImageLoader;
import app.util.AppConfig;

import app.util2.DateUtils;

import app.model.gender.Gender;

import app.model3.CallPhoneType;

public class BoardAdapter extends BaseAdapter {

    private AppCompatActivity activity;
    private ArrayList<Message> items;
    private LayoutInflater inflater;
    /**
     * May be null; dispatchCallClick then ignores call taps.
     */
    private final BoardCallListener listener;

    public BoardAdapter(@NonNull AppCompatActivity activity,
                        @NonNull ArrayList<Message> messages,
                        BoardCallListener listener) {
        this.activity = activity;
        // Kept by reference, so changes the caller makes to this list need notifyDataSetChanged.
        this.items = messages;
        this.listener = listener;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Fills the given row in place and returns it; getView calls it only when the message and its
     * user are non-null, because user fields are read without checks.
     */
    private View bindItemView(View reuseView, final Message message) {
        ImageView profileImageView = (ImageView) reuseView.findViewById(R.id.profileImageIv);
        ProgressBar progressBar = (ProgressBar) reuseView.findViewById(R.id.profileImageProgress);
        TextView usernameText = (TextView) reuseView.findViewById(R.id.userNameTv);
        TextView createdDateText = (TextView) reuseView.findViewById(R.id.createdDateTv);
        TextView messageText = (TextView) reuseView.findViewById(R.id.messageTv);
        View callPhoneEnable = reuseView.findViewById(R.id.callPhoneEnable);
        View videoCallEnable = reuseView.findViewById(R.id.videoCallEnable);
        ImageView reportIcon = (ImageView) reuseView.findViewById(R.id.reportIv);
        LastLoginView lastLoginView = (LastLoginView) reuseView.findViewById(R.id.lastLoginView);
        View callButton = reuseView.findViewById(R.id.callButton);
        ImageView callButtonIcon = (ImageView) reuseView.findViewById(R.id.callButtonIcon);

        UserProfile user = message.user;
        new ProfileImageLoader(profileImageView, user, progressBar).load();
        // The age comes from user.getAge, and the string is resolved through the application
        // context rather than the activity.
        usernameText.setText(CustomApplication.appContext.getString(
                R.string.name_and_age_format, user.username, user.getAge()));
        createdDateText.setText(DateUtils.formatDateOrTime(message.created));
        messageText.setText(message.message);
        callPhoneEnable.setVisibility(user.callPhonePermit ? View.VISIBLE : View.GONE);
        videoCallEnable.setVisibility(user.videoCallPermit ? View.VISIBLE : View.GONE);
        usernameText.setTextColor(activity.getResources().getColor(
                (user.getGender() != Gender.MALE
                        && AppConfig.genderVisibility.isVisible())
                        ? R.color.female_text_color
                        : R.color.male_text_color));

        // INVISIBLE keeps the icon's space so rows line up; with no cached user, the icon shows on
        // every row.
        boolean isAccessOwnMessage = UserSession.getCachedUser() != null
                && UserSession.getCachedUser().id.equals(user.id);
        reportIcon.setVisibility(isAccessOwnMessage ? View.INVISIBLE : View.VISIBLE);
        reportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the message author and the message id to the report menu anchored on the
                // tapped icon.
                ReportMenu.showReportMenu(BoardAdapter.this.activity, v,
                        message.user, message.id);
            }
        });
        lastLoginView.setData(user.lastLogin);
        bindCallButton(callButton, callButtonIcon, user);

        return reuseView;
    }

    /**
     * The button is hidden, in this order, when there is no signed-in or row user, when the row is
     * the viewer's own, when both users are FEMALE, or when neither call kind is allowed. Example:
     * a MALE viewer and a FEMALE author with only voice allowed gives a visible voice icon, while
     * two FEMALE users never see it.
     */
    private void bindCallButton(View callButton, ImageView callButtonIcon, final UserProfile user) {
        final UserProfile currentUser = UserSession.getCachedUser();

        if (currentUser == null || user == null) {
            callButton.setVisibility(View.GONE);
            return;
        }

        boolean isMyUser = currentUser.id.equals(user.id);
        boolean callButtonDisabled = isMyUser
                || (user.getGender() == Gender.FEMALE
                    && currentUser.getGender() == Gender.FEMALE);

        if (callButtonDisabled) {
            callButton.setVisibility(View.GONE);
            return;
        }

        boolean callPermit = user.callPhonePermit;
        boolean videoPermit = user.videoCallPermit;

        if (!callPermit && !videoPermit) {
            callButton.setVisibility(View.GONE);
            return;
        }

        callButton.setVisibility(View.VISIBLE);
        // When both kinds are allowed, video wins for the icon and for the type sent on tap, so
        // the two always agree.
        callButtonIcon.setImageDrawable(ContextCompat.getDrawable(CustomApplication.appContext, videoPermit
                ? R.drawable.user_footer_video_call
                : R.drawable.user_footer_voice_call));
        callButton.setOnClickListener(v -> BoardAdapter.this.dispatchCallClick(user, videoPermit, v));
    }

    private void dispatchCallClick(final UserProfile user, final boolean isVideoCall, final View v) {
        if (listener != null) {
            // The flag captured at bind time becomes the CallPhoneType passed to the listener.
            listener.onCallClick(user, isVideoCall ? CallPhoneType.CALL_PHONE_TYPE_VIDEO : CallPhoneType.CALL_PHONE_TYPE_VOICE);
        }
    }

    @Override
    public int getCount() {
        // A null list and an empty list both count as zero rows.
        return (items == null || items.isEmpty()) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // With no items, the board message type is reported so nothing indexes into an empty list.
        MessageType type = ((items == null
                || items.isEmpty())
                ?  MessageType.TYPE_BOARD_MESSAGE
                : items.get(position).type);

        return type.ordinal();
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        View view = null;
        if (items == null || items.isEmpty()) {
            view = inflater.inflate(R.layout.fragment_board_list_footer_empty, null);
            // The empty-list footer is disabled so it does not take taps or focus like a row.
            view.setEnabled(false);
        } else {
            if (getItemViewType(position) == MessageType.TYPE_NEND_RECTANGLE.ordinal()) {
                // Ad rows are inflated when there is nothing to recycle, and this adapter binds
                // nothing into them.
                view = (reuseView == null) ? inflater.inflate(R.layout.ad_rectangle_row_nend, null) : reuseView;
            } else if (getItemViewType(position) == MessageType.TYPE_APP_LOVIN_MAX_RECTANGLE.ordinal()) {
                view = (reuseView == null) ? inflater.inflate(R.layout.ad_rectangle_row_app_lovin_max, null) : reuseView;
            } else {
                view = (reuseView == null) ? inflater.inflate(R.layout.fragment_board_row, null): reuseView;
                Message message = (Message) getItem(position);
                // A message row whose message or user is null is returned without binding.
                if (message != null && message.user != null) {
                    view = bindItemView(view, message);
                }
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // View types are enum ordinals, so this count keeps every type within 0 to count minus 1
        // as ListView needs.
        return MessageType.values().length;
    }

    public interface BoardCallListener {
        void onCallClick(final UserProfile user, final CallPhoneType callPhoneType);
    }
}
