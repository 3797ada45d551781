package jp.garlero.util.common;

import a0.q_2;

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

import h0.k_2;
import h0.l_2;
import h0.p_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.util2.GlideHelper;

import jp.garlero.R;

import r0.h_2;

public class GlideUtil extends o0.a_2 {

    public interface ImageLoadCallback {
        void onLoaded();
        void onFailed();
    }

    /**
     * Returns -1 if the stream cannot be opened. IOException propagates to the caller.
     */
    static int readExifOrientation(Activity activity, Uri imageUri) throws IOException {
        List<ImageHeaderParser> parsers = new ArrayList<>();
        parsers.add(new k_2());

        // Android 8.1以上なら追加のヘッダーパーサーも使う
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On SDK 27 and above a second header parser is tried as well.
            parsers.add(new p_2());
        }

        int orientation = -1;
        try (InputStream stream = activity.getContentResolver().openInputStream(imageUri)) {
            if (stream != null) {
                orientation = ImageHeaderParserUtils.a(parsers, stream,
                        GlideHelper.getRequestManager(activity).e());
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
        // When there is no thumbnail, the progress bar is shown instead of a thumbnail preview.
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            request = request.F0(requestManager.load(thumbUrl).h(l_2.b));
        } else if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        int color = backgroundColor != null ? backgroundColor :
                ContextCompat.getColor(context, R.color.clear);

        ColorDrawable placeholder = new ColorDrawable(color);
        request
                .A0(new q0.e_2<Drawable>() {

                    @Override
                    public boolean a(
                            @Nullable q_2 e,
                            Object model,
                            h_2<Drawable> target,
                            boolean isFirstResource) {
                        // On failure the image view is hidden and the no-image view is shown in
                        // its place.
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
                        // Returning false lets the library continue its default handling after
                        // these callbacks.
                        return false;
                    }

                    @Override
                    public boolean b(Drawable resource, Object model, h_2<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (callback != null) {
                            callback.onLoaded();
                        }
                        // On success the image view's visibility is not changed here, so a view
                        // hidden by an earlier failure stays hidden.
                        return false;
                    }
                })
                .Z(placeholder)
                .into(imageView);
    }
}
