/*
 * Shows a user's profile image, or a given URL, in an ImageView through GlideUtil, and uses the
 * default bitmap when no URL is available. Without a URL it picks the user's image field by size,
 * MEDIUM by default. Only LARGE gets a fallback, to the 120 image.
 */
package app.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.model2.UserProfile;
import app.model3.ImageSize;
import jp.garlero.util.common.BitmapUtil;
import jp.garlero.util.common.GlideUtil;

public class ProfileImageLoader {
    private UserProfile item;
    private ImageView imageView;
    private String url;
    private ImageSize imageSize;
    private ProgressBar progressBar;

    public ProfileImageLoader(ImageView imageView, UserProfile item) {
        this.imageView = imageView;
        this.item = item;
    }

    public ProfileImageLoader(ImageView imageView, UserProfile item, ProgressBar progressBar) {
        this.imageView = imageView;
        this.item = item;
        this.progressBar = progressBar;
    }

    public ProfileImageLoader(ImageView imageView, String url) {
        this.imageView = imageView;
        this.url = url;
    }

    public ProfileImageLoader(ImageView imageView, String url, ProgressBar progressBar) {
        this.imageView = imageView;
        this.url = url;
        this.progressBar = progressBar;
    }

    public void load() {
        if (this.progressBar != null) {
            // The bar is hidden before loading starts, and it is then also passed to GlideUtil.
            this.progressBar.setVisibility(View.GONE);
        }

        ImageSize imageSize = this.imageSize != null ? this.imageSize : ImageSize.MEDIUM;
        String fallbackUrl = null;

        // The chosen URL is stored in the field, so later calls reuse it and ignore a changed
        // size.
        if (url == null) {
            switch (imageSize) {
                case LARGE:
                    // Needs a user object here, so the URL constructors must pass a non-null url
                    // to avoid this branch.
                    url = item.image400Url;
                    fallbackUrl = item.image120Url;
                    break;
                case SMALL:
                    url = item.image60Url;
                    break;
                case MEDIUM:
                default:
                    url = item.image120Url;
            }
        }

        // Also reached when the user has no image of the requested size.
        if (url == null) {
            imageView.setImageBitmap(BitmapUtil.getDefaultBitmap());
            return;
        }

        GlideUtil.loadImage(imageView.getContext(), url, fallbackUrl, imageView, this.progressBar, null, null, null);
    }

    public void setImageSize(ImageSize size) {
        this.imageSize = size;
    }
}
