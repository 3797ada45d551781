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

/**
 * Every override calls the RequestBuilder method and casts the result back, keeping
 * GlideRequestBuilder through chained calls. The casts rely on the superclass returning this
 * builder or a clone of it.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * The constructor is package-private; builders are created by GlideRequestManager.j.
     */
    GlideRequestBuilder(@NonNull Glide glide,
                        @NonNull RequestManager requestManager,
                        @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> n0(
            @Nullable q0.e_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.n0(requestListener);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> b(@NonNull q0.a_2<?> options) {
        return (GlideRequestBuilder<TranscodeType>) super.b(options);
    }

    /**
     * The clone has the same runtime class, so the downcast is valid.
     */
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> f(@NonNull Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.f(resourceClass);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> g(@NonNull a0.j_2 diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>) super.g(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> h(@NonNull h0.l_2 option) {
        return (GlideRequestBuilder<TranscodeType>) super.h(option);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> A0(@Nullable q0.e_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.A0(requestListener);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> B0(@Nullable Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.B0(model);
    }

    @CheckResult
    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> C0(@Nullable String string) {
        return (GlideRequestBuilder<TranscodeType>) super.C0(string);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> T() {
        return (GlideRequestBuilder<TranscodeType>) super.T();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> U() {
        return (GlideRequestBuilder<TranscodeType>) super.U();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> V() {
        return (GlideRequestBuilder<TranscodeType>) super.V();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> Y(int width, int height) {
        return (GlideRequestBuilder<TranscodeType>) super.Y(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> Z(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.Z(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> a0(@NonNull Priority priority) {
        return (GlideRequestBuilder<TranscodeType>) super.a0(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> GlideRequestBuilder<TranscodeType> e0(@NonNull x.d_2<Y> option,
                                                     @NonNull Y value) {
        return (GlideRequestBuilder<TranscodeType>) super.e0(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> f0(@NonNull x.c_2 key) {
        return (GlideRequestBuilder<TranscodeType>) super.f0(key);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> g0(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>) super.g0(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> h0(boolean useAnimationPool) {
        return (GlideRequestBuilder<TranscodeType>) super.h0(useAnimationPool);
    }

    /**
     * The thumbnail request keeps the same transcode type as the main request.
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> F0(@Nullable RequestBuilder<TranscodeType> thumbnailRequest) {
        return (GlideRequestBuilder<TranscodeType>) super.F0(thumbnailRequest);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> k0(@NonNull x.h_2<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.k0(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> m0(boolean skipMemoryCache) {
        return (GlideRequestBuilder<TranscodeType>) super.m0(skipMemoryCache);
    }
}
