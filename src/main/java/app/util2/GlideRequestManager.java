/*
 * A Glide RequestManager that hands out GlideRequestBuilder instances and keeps its default
 * options as GlideRequestOptions.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class GlideRequestManager extends RequestManager {
    public GlideRequestManager(@NonNull Glide glide,
                               @NonNull com.bumptech.glide.manager.Lifecycle lifecycle,
                               @NonNull com.bumptech.glide.manager.RequestManagerTreeNode treeNode,
                               @NonNull Context context) {
        // Lifecycle and tree node let Glide pause, resume and clear this manager's requests along
        // with its host.
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // The cast holds because Glide's asBitmap, asDrawable and load build through as, which
        // this class overrides.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<Drawable> load(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions requestOptions) {
        // Options that are already GlideRequestOptions pass straight through; any other
        // RequestOptions are copied onto a fresh GlideRequestOptions, so the stored defaults
        // always have the subclass type.
        if (requestOptions instanceof GlideRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(requestOptions));
        }
    }

    @NonNull
    @Override
    @CheckResult
    public <ResourceType> GlideRequestBuilder<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        // Every typed request starts here, tied to this manager so that its lifecycle governs the
        // request.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }
}
