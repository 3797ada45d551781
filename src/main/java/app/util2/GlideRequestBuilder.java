/*
 * A Glide RequestBuilder whose overridden option methods return this subclass type, so chained
 * calls such as load, override and placeholder stay typed as GlideRequestBuilder. Every override
 * delegates to the superclass and casts the result back; the cast holds because Glide's builder
 * methods return either the same builder or a clone of it, and both have this runtime class.
 * Instances come from GlideRequestManager.as, and GlideRequestOptions is the matching options
 * type.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private, so only code in this package, such as GlideRequestManager.as, can create
     * builders.
     */
    GlideRequestBuilder(@NonNull Glide glide,
                        @NonNull RequestManager requestManager,
                        @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * CheckResult marks that the returned builder must be used, since the call may return a copy
     * when options are auto-cloned.
     */
    @CheckResult
    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> addListener(
            @Nullable com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        // addListener keeps listeners already set, whereas listener below replaces them.
        return (GlideRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> options) {
        // Settings present in the given options overwrite the matching ones on this builder.
        return (GlideRequestBuilder<TranscodeType>) super.apply(options);
    }

    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // The copy can be changed without affecting this builder.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
        // Sets the resource class to decode into, for example Bitmap, before transcoding.
        return (GlideRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        // Chooses which data, source or transformed, is written to the disk cache.
        return (GlideRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> downsample(@NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy option) {
        // Controls how large images are scaled down while decoding.
        return (GlideRequestBuilder<TranscodeType>) super.downsample(option);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> listener(@Nullable com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Object model) {
        // Both load overloads are overridden so that a String argument also returns the subclass
        // type instead of resolving to the base overload.
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable String string) {
        return (GlideRequestBuilder<TranscodeType>) super.load(string);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        // Width and height are target sizes in pixels for the decoded resource.
        return (GlideRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> placeholder(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.placeholder(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
        return (GlideRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> GlideRequestBuilder<TranscodeType> set(@NonNull com.bumptech.glide.load.Option<Y> option,
                                                     @NonNull Y value) {
        return (GlideRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> signature(@NonNull com.bumptech.glide.load.Key key) {
        return (GlideRequestBuilder<TranscodeType>) super.signature(key);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> sizeMultiplier(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        // The annotation limits the multiplier to 0 through 1; 0.5 loads at half the target size.
        return (GlideRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (GlideRequestBuilder<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> thumbnailRequest) {
        // Takes a plain RequestBuilder, so a thumbnail request need not be built through this
        // subclass.
        return (GlideRequestBuilder<TranscodeType>) super.thumbnail(thumbnailRequest);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> transform(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        // True bypasses only the in-memory cache for this request; disk caching is set separately
        // with diskCacheStrategy.
        return (GlideRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }
}
