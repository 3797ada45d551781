package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Narrows the builder return types to GlideRequestBuilder, so callers get the app's typed options
 * without casting.
 */
public class GlideRequestManager extends RequestManager {
    public GlideRequestManager(@NonNull Glide glide,
                               @NonNull n0.h_2 lifecycle,
                               @NonNull n0.m_2 treeNode,
                               @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequestBuilder<Bitmap> k() {
        return (GlideRequestBuilder<Bitmap>) super.k();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequestBuilder<Drawable> l() {
        return (GlideRequestBuilder<Drawable>) super.l();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<Drawable> q(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.q(string);
    }

    @Override
    protected void v(@NonNull q0.f_2 requestOptions) {
        if (requestOptions instanceof GlideRequestOptions) {
            super.v(requestOptions);
        } else {
            super.v(new GlideRequestOptions().b(requestOptions));
        }
    }

    @NonNull
    @Override
    @CheckResult
    public <ResourceType> GlideRequestBuilder<ResourceType> j(
            @NonNull Class<ResourceType> resourceClass) {
        // Every builder factory ends here, which is why the casts in k, l and q hold.
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }
}
