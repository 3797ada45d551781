/*
 * Fills one list row for each UserProfile held by the ArrayAdapter: the name with its age, the
 * profile image with a progress bar, the last-login view and a cancel button. The constructor
 * passes no items, so rows come from what is added through ArrayAdapter's own methods. A tap on a
 * row's cancel button hands that row's user to the BlockClickListener given at construction.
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

import app.model2.UserProfile;

import jp.garlero.R;
import jp.garlero.ui.customview.LastLoginView;

import app.util.ProfileImageLoader;
import app.util.AppConfig;

import app.util2.DateUtils;

import app.model.gender.Gender;

public class BlockListAdapter extends ArrayAdapter<UserProfile> {

    private LayoutInflater inflater;
    /**
     * May be null, in which case cancel taps do nothing.
     */
    private BlockClickListener listener;

    public BlockListAdapter(Context context, int resource, BlockClickListener listener) {
        // getView below never uses resource; it always inflates the row layout itself.
        super(context, resource);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        if (reuseView == null) {
            reuseView = inflater.inflate(R.layout.activity_block_list_row, null);
        }

        // The holder is built fresh from the row on every call rather than stored on it, so its
        // fields always belong to the view being bound.
        BlockRowHolder holder = new BlockRowHolder(reuseView);
        UserProfile user = getItem(position);

        // The age comes from DateUtils.getAge applied to the user's birthday and is slotted with
        // the username into the name-and-age format string.
        holder.nameText.setText(getContext().getString(R.string.name_and_age_format,
                user.username, DateUtils.getAge(user.birthday)));
        new ProfileImageLoader(holder.profileImage, user, holder.progressBar).load();
        // The female color is used for any gender other than MALE, but only while genderVisibility
        // is visible; with it hidden, every name uses the male color, e.g. a FEMALE user is shown
        // in the male color.
        holder.nameText.setTextColor(getContext().getResources().getColor(
                (user.getGender() != Gender.MALE && AppConfig.genderVisibility.isVisible())
                        ? R.color.female_text_color
                        : R.color.male_text_color));
        holder.lastLoginView.setData(user.lastLogin);
        // The listener is set again on each bind so that a recycled row reports the user it now
        // shows, not the one it showed first.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserClick(user);
                }
            }
        });

        return reuseView;
    }

    // ユーザーの Action Listener
    public interface BlockClickListener {
        void onUserClick(UserProfile user);
    }

    // リストの部品
    private static class BlockRowHolder {
        ImageView profileImage;
        TextView nameText;
        LastLoginView lastLoginView;
        ProgressBar progressBar;
        View cancelButton;

        BlockRowHolder(View reuseView) {
            profileImage = (ImageView) reuseView.findViewById(R.id.profileImageIv);
            nameText = (TextView) reuseView.findViewById(R.id.nameTv);
            lastLoginView = (LastLoginView) reuseView.findViewById(R.id.lastLoginView);
            progressBar = (ProgressBar) reuseView.findViewById(R.id.profileImageProgress);
            cancelButton = reuseView.findViewById(R.id.cancelBtn);
        }
    }
}
