/*
 * Reads EXIF orientation through Glide's header parsers and loads remote images into an ImageView
 * with an optional thumbnail, progress bar, no-image view and callback. readExifOrientation is
 * package-private and is called by BitmapUtil. loadImage builds one Glide request whose listener
 * switches the views for the outcome, then calls the callback and returns false so Glide still
 * delivers the result to the target.
 */
package jp.garlero.util.common;

import com.bumptech.glide.load.engine.GlideException;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.util2.GlideHelper;

import jp.garlero.R;

import com.bumptech.glide.request.target.Target;

public class GlideUtil extends com.bumptech.glide.module.AppGlideModule {

    /**
     * Called by loadImage's listener after the views have been switched for the outcome.
     */
    public interface ImageLoadCallback {
        void onLoaded();
        void onFailed();
    }

    /**
     * Returns the parsers' orientation constant, or -1 when the content resolver gives no stream.
     * Try-with-resources closes the stream, and an IOException from opening it reaches the caller.
     * The array pool comes from the activity's Glide request manager.
     */
    static int readExifOrientation(Activity activity, Uri imageUri) throws IOException {
        List<ImageHeaderParser> parsers = new ArrayList<>();
        parsers.add(new DefaultImageHeaderParser());

        // Android 8.1以上なら追加のヘッダーパーサーも使う
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            parsers.add(new ExifInterfaceImageHeaderParser());
        }

        int orientation = -1;
        try (InputStream stream = activity.getContentResolver().openInputStream(imageUri)) {
            if (stream != null) {
                orientation = ImageHeaderParserUtils.getOrientation(parsers, stream,
                        GlideHelper.getRequestManager(activity).getArrayPool());
            }
        }
        return orientation;
    }

    public static void loadImage(
            @NonNull Context context,
            @NonNull String imageUrl,
            @Nullable String thumbUrl,
            @NonNull final ImageView imageView,
            @Nullable final ProgressBar progressBar,
            @Nullable final View noImageView,
            @ColorInt @Nullable Integer backgroundColor,
            @Nullable ImageLoadCallback callback) {

        com.bumptech.glide.RequestManager requestManager = Glide.with(context);
        RequestBuilder<Drawable> request = requestManager.load(imageUrl);
        // With a thumbnail URL the thumbnail request is downsampled to fit and the progress bar is
        // left alone; only without one is the progress bar shown, to be hidden later by the
        // listener.
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            request = request.thumbnail(requestManager.load(thumbUrl).downsample(DownsampleStrategy.CENTER_INSIDE));
        } else if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // A null background colour falls back to R.color.clear for the placeholder shown until a
        // resource arrives.
        int color = backgroundColor != null ? backgroundColor :
                ContextCompat.getColor(context, R.color.clear);

        ColorDrawable placeholder = new ColorDrawable(color);
        request
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(
                            @Nullable GlideException e,
                            Object model,
                            Target<Drawable> target,
                            boolean isFirstResource) {
                        // Failure hides the progress bar and the image view and shows the no-image
                        // view when one is given; returning false lets Glide go on with its own
                        // failure handling on the target.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }

                        if (noImageView != null) {
                            noImageView.setVisibility(View.VISIBLE);
                        }
                        imageView.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onFailed();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        // Progress and no-image views are hidden before the image view is shown
                        // and the callback runs.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (noImageView != null) {
                            noImageView.setVisibility(View.GONE);
                        }
                        imageView.setVisibility(View.VISIBLE);
                        if (callback != null) {
                            callback.onLoaded();
                        }
                        // On success the image view is shown again, so a view hidden by an
                        // earlier failure becomes visible.
                        return false;
                    }
                })
                .placeholder(placeholder)
                .into(imageView);
    }
}
