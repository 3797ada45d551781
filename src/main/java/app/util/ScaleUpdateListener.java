/*
 * Applies each frame of the animator built by TransitionHelper.ScaleTransition to a view. It reads
 * scaleX and scaleY by the same property names the animator was created with.
 */
package app.util;

import android.animation.ValueAnimator;
import android.view.View;

final class ScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final View view;

    ScaleUpdateListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // The pivot is recentred from the current size on every frame, so scaling stays centred
        // even while the bounds change.
        this.view.setPivotX((float) this.view.getWidth() / 2.0F);
        this.view.setPivotY((float) this.view.getHeight() / 2.0F);
        Object value = animator.getAnimatedValue("packageName:ScaleTransition:scaleX");
        if (!(value instanceof Float)) {
            value = null;
        }
        if (value != null) {
            float scaleX = ((Number) value).floatValue();
            value = animator.getAnimatedValue("packageName:ScaleTransition:scaleY");
            if (!(value instanceof Float)) {
                value = null;
            }
            // The view is scaled only when both values are Floats; otherwise that frame leaves the
            // scale untouched.
            if (value != null) {
                float scaleY = ((Number) value).floatValue();
                this.view.setScaleX(scaleX);
                this.view.setScaleY(scaleY);
            }
        }
    }
}
