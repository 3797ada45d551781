/*
 * Pages through a user's images and sub contents in a RecyclerView, one full-size page per
 * ContentItem inflated from the caller's layout id. A main profile image is loaded by
 * ProfileImageLoader at large size; other items are bound by BannerHelper, and movie items are
 * skipped when CustomApplication reports sub movies unavailable. The left and right cover views
 * and the play icon forward taps to the optional ContentActionListener. An empty list still yields
 * one page, which shows the default profile icon.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model.BannerHelper;
import app.model2.SubContent;
import app.model2.UserProfile;
import app.model3.ImageSize;
import app.util.ProfileImageLoader;

import com.qhutch.elevationimageview.ElevationImageView;

import java.util.List;
import java.util.Objects;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

public final class UserSubContentAdapter extends RecyclerView.Adapter<UserSubContentAdapter.ContentViewHolder> {

    private final int layoutId;
    /**
     * When false, movie pages get no play-icon tap handler.
     */
    private final boolean showPlayIcon;
    @NonNull
    private final List<ContentItem> items;
    @Nullable
    private final ContentActionListener listener;
    @NonNull
    private final LayoutInflater inflater;

    /**
     * The context is used only here, to get the inflater used by onCreateViewHolder.
     */
    public UserSubContentAdapter(
            @NonNull final Context context, @NonNull final List<ContentItem> mItemList, final int layoutId,
            final boolean showPlayIcon, @Nullable final ContentActionListener listener) {
        this.items = mItemList;
        this.layoutId = layoutId;
        this.showPlayIcon = showPlayIcon;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    public List<ContentItem> getItems() {
        return items;
    }

    @NonNull
    @Override
    public ContentViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        View view = inflater.inflate(layoutId, null);
        // Sized to fill the parent so that each item takes a whole page.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ContentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ContentViewHolder holder, final int position) {
        // Every bind starts from the same state, thumbnail and progress shown, error and play icon
        // hidden, because the holder may have been used for another item before.
        holder.getThumbnail().setVisibility(View.VISIBLE);
        holder.getProgress().setVisibility(View.VISIBLE);
        holder.getErrorView().setVisibility(View.GONE);
        holder.getPlayIcon().setVisibility(View.GONE);

        // The cover handlers are set on every bind whatever the item, so they also work on the
        // placeholder page.
        holder.getCoverLeft().setOnClickListener(v -> {
            if (listener != null) {
                listener.onPreviousClick();
            }
        });
        holder.getCoverRight().setOnClickListener(v -> {
            if (listener != null) {
                listener.onNextClick();
            }
        });

        // This check fails only for the placeholder page: with an empty list getItemCount returns
        // 1, and position 0 goes to the else branch.
        if (position >= 0 && position < items.size()) {
            ContentItem item = items.get(position);
            if (item.isMainProfileImage()) {
                // When the check fails nothing is loaded and the progress bar stays visible from
                // the reset above.
                if (item.getUser().hasImage120Url()) {
                    ProfileImageLoader loader = new ProfileImageLoader(
                            holder.getThumbnail(), item.getUser(), holder.getProgress());
                    loader.setImageSize(ImageSize.LARGE);
                    loader.load();
                }
            } else if (item.getSubContent() != null && (CustomApplication.isSubMovieAvailable() || item.getSubContent().getType() != SubContent.ContentType.MOVIE)) {
                BannerHelper.Companion.bindItem(
                        item.getSubContent(), holder.getThumbnail(), holder.getProgress(), holder.getErrorView(), holder.getPlayIcon());
                // Only movie contents with showPlayIcon set get a tap handler, which passes this
                // item's content to the listener.
                if (item.getSubContent().getType() == SubContent.ContentType.MOVIE && showPlayIcon) {
                    holder.getPlayIcon().setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onMovieClick(item.getSubContent());
                        }
                    });
                }
            }
        } else {
            // Placeholder page: hides the progress bar and shows the default profile icon.
            holder.getProgress().setVisibility(View.GONE);
            holder.getThumbnail().setImageDrawable(ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.default_profile_icon));
        }
    }

    @Override
    public int getItemCount() {
        // An empty list reports one placeholder page: 0 items gives 1, while 3 items gives 3.
        return items.isEmpty() ? 1 : items.size();
    }

    /**
     * One page's content: the user's main profile image or one sub content; equals compares all
     * three fields.
     */
    public static final class ContentItem {

        private final boolean mainProfileImage;
        @NonNull
        private final UserProfile user;
        @Nullable
        private final SubContent subContent;

        public ContentItem(final boolean mainProfileImage, @NonNull final UserProfile user, @Nullable final SubContent subContent) {
            this.mainProfileImage = mainProfileImage;
            this.user = user;
            this.subContent = subContent;
        }

        public boolean isMainProfileImage() {
            return mainProfileImage;
        }

        @Nullable
        public SubContent getSubContent() {
            return subContent;
        }

        @NonNull
        public UserProfile getUser() {
            return user;
        }

        @Override
        public int hashCode() {
            int result = 31;
            result = result * (mainProfileImage ? 1 : 0)  + (user != null ? user.hashCode() : 0);
            result = result * 31 + (subContent != null ? subContent.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(final Object obj) {

            if (this == obj) {
                return true;
            }

            if (obj instanceof ContentItem) {
                ContentItem other = (ContentItem) obj;
                // Users and sub contents are compared with Objects.equals, so two null sub
                // contents count as equal.
                return  mainProfileImage == other.mainProfileImage
                        && Objects.equals(user, other.user)
                        && Objects.equals(subContent, other.subContent);
            } else {
                return false;
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "Content(isMainProfileImage=" + mainProfileImage + ", user=" + user + ", subContent=" + subContent + ")";
        }
    }

    /**
     * Callbacks for the page controls; each is called only when a listener was passed to the
     * adapter.
     */
    public interface ContentActionListener {

        void onPreviousClick();

        void onNextClick();

        void onMovieClick(@Nullable SubContent subContent);
    }

    /**
     * Holds the page's views, found once by id; bind only changes their state.
     */
    public static final class ContentViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        private final ImageView thumbnail;
        @NonNull
        private final ProgressBar progress;
        @NonNull
        private final View errorView;

        @NonNull
        private final ElevationImageView playIcon;

        @NonNull
        private final View coverLeft;
        @NonNull
        private final View coverRight;

        public ContentViewHolder(final View rootView) {
            super(rootView);
            thumbnail = rootView.findViewById(R.id.imageView);
            errorView = rootView.findViewById(R.id.errorView);
            progress = rootView.findViewById(R.id.progress);
            playIcon = rootView.findViewById(R.id.playIcon);
            coverLeft = rootView.findViewById(R.id.coverLeftView);
            coverRight = rootView.findViewById(R.id.coverRightView);
        }

        @NonNull
        public View getCoverLeft() {
            return coverLeft;
        }

        @NonNull
        public View getCoverRight() {
            return coverRight;
        }

        @NonNull
        public View getErrorView() {
            return errorView;
        }

        @NonNull
        public ImageView getThumbnail() {
            return thumbnail;
        }

        @NonNull
        public ElevationImageView getPlayIcon() {
            return playIcon;
        }

        @NonNull
        public ProgressBar getProgress() {
            return progress;
        }
    }
}
