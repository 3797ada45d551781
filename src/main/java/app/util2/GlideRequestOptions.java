package app.util2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;

/**
 * Each override only narrows the return type to this class, so chained option calls keep the
 * subclass type. The casts hold only while the superclass returns this same instance or a clone of
 * it.
 */
public final class GlideRequestOptions extends q0.f_2 {

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions Y(int width, int height) {
        return (GlideRequestOptions) super.Y(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions Z(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.Z(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions a0(@NonNull Priority priority) {
        return (GlideRequestOptions) super.a0(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> GlideRequestOptions e0(@NonNull x.d_2<Y> option, @NonNull Y value) {
        return (GlideRequestOptions) super.e0(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions f0(@NonNull x.c_2 key) {
        return (GlideRequestOptions) super.f0(key);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions g0(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        return (GlideRequestOptions) super.g0(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions h0(boolean useAnimationPool) {
        return (GlideRequestOptions) super.h0(useAnimationPool);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions k0(@NonNull x.h_2<Bitmap> transformation) {
        return (GlideRequestOptions) super.k0(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions m0(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.m0(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions b(@NonNull q0.a_2<?> options) {
        return (GlideRequestOptions) super.b(options);
    }

    /**
     * Unlike the others this is not marked CheckResult, so its result may be ignored.
     */
    @NonNull
    @Override
    public GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    /**
     * Cloning keeps the runtime type, so the cast does not fail.
     */
    @CheckResult
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions f(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.f(resourceClass);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions g(@NonNull a0.j_2 diskCacheStrategy) {
        return (GlideRequestOptions) super.g(diskCacheStrategy);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions h(@NonNull h0.l_2 option) {
        return (GlideRequestOptions) super.h(option);
    }

    @NonNull
    @Override
    public GlideRequestOptions S() {
        return (GlideRequestOptions) super.S();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions T() {
        return (GlideRequestOptions) super.T();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions U() {
        return (GlideRequestOptions) super.U();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions V() {
        return (GlideRequestOptions) super.V();
    }

}
