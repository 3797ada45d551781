/*
 * Inflates the tab layout into this view, keeps its three child views and starts the tab
 * unselected. setImage only forwards to setThumbnail, which loads the picture with Glide and shows
 * or hides the movie mark. setSelectedState shows or hides the frame as the pager moves between
 * tabs.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import jp.garlero.R;

/**
 * Tab of the profile image pager: the image's thumbnail, a movie mark for a movie, and a frame
 * while the tab is selected.
 */
public class UserDetailProfileImageTabLayout extends FrameLayout {

    private final ImageView thumbnailView;
    private final View movieIconView;
    private final View selectedFrameView;

    public UserDetailProfileImageTabLayout(Context context) {
        super(context);
        View v = inflate(context, R.layout.view_user_detail_profile_image_tab, this);
        thumbnailView = v.findViewById(R.id.thumbnailIv);
        movieIconView = v.findViewById(R.id.movieIconIv);
        selectedFrameView = v.findViewById(R.id.selectedFrameView);
        // Hides the frame, so a new tab reads as unselected until the pager marks it.
        setSelectedState(false);
    }

    public void setThumbnail(String url, boolean isMovie) {
        Glide.with(getContext()).load(url).into(thumbnailView);
        // GONE takes the mark out of layout entirely for a still image.
        movieIconView.setVisibility(isMovie ? View.VISIBLE : View.GONE);
    }

    public void setImage(String url, boolean showMovieIcon) {
        setThumbnail(url, showMovieIcon);
    }

    public void setSelectedState(boolean selected) {
        // INVISIBLE, unlike the movie mark's GONE, keeps the frame counted in layout while it is
        // hidden.
        selectedFrameView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
