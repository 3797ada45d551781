/*
 * Defers a text gradient until the TextView has a layout. TextGradientHelper registers this
 * listener, and on the first pre-draw that has a layout it removes itself and calls applyGradient
 * again.
 */
package app.util;

import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.ColorInt;

public final class GradientOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
      final TextView targetView;
      final int startColor;
      final int endColor;

      @Override
      public boolean onPreDraw() {
        ViewTreeObserver viewTreeObserver = this.targetView.getViewTreeObserver();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(viewTreeObserver, "targetView.viewTreeObserver");
        if (!viewTreeObserver.isAlive()) {
            return false;
        }
        if (this.targetView.getLayout() == null) {
            // Returning true lets this frame draw unchanged and keeps the listener for the next
            // pass.
            return true;
        }
        this.targetView.getViewTreeObserver().removeOnPreDrawListener(this);
        TextGradientHelper.companion.applyGradient(this.targetView, this.startColor, this.endColor);
        // False cancels this frame, so the next draw already uses the new shader.
        return false;
    }

    GradientOnPreDrawListener(TextView textView, @ColorInt int i, @ColorInt int i2) {
        this.targetView = textView;
        this.startColor = i;
        this.endColor = i2;
    }
}
