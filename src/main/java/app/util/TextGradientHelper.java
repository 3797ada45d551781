/*
 * Paints a TextView's text with a horizontal two-color gradient. Until a layout exists it waits
 * through GradientOnPreDrawListener, which calls applyGradient again once there is one.
 */
package app.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.ColorInt;

public final class TextGradientHelper {

    public static final Companion companion = new Companion(null);

    public static final class Companion {

        // Without a layout yet, the gradient is applied once the view is about to be drawn.
        public final void applyGradient(TextView targetView, @ColorInt int startColor, @ColorInt int endColor) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(targetView, "targetView");
            if (targetView.getLayout() == null) {
                ViewTreeObserver viewTreeObserver = targetView.getViewTreeObserver();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(viewTreeObserver, "targetView.viewTreeObserver");
                if (!viewTreeObserver.isAlive()) {
                    // With a dead observer no listener can be added, so no gradient is applied.
                    return;
                }
                targetView.getViewTreeObserver().addOnPreDrawListener(new GradientOnPreDrawListener(targetView, startColor, endColor));
                return;
            }
            // The gradient spans the first line's drawn extent, e.g. from x 10 to x 210 for a line
            // of that width.
            float lineLeft = targetView.getLayout().getLineLeft(0);
            float lineRight = targetView.getLayout().getLineRight(0);
            TextPaint paint = targetView.getPaint();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(paint, "targetView.paint");
            // The gradient sits at a fixed height of half the text size, so it only varies along
            // x. CLAMP gives any text outside the first line's span the start or end color.
            paint.setShader(new LinearGradient(lineLeft, targetView.getTextSize() / 2.0f, lineRight, targetView.getTextSize() / 2.0f, startColor, endColor, Shader.TileMode.CLAMP));
        }

        private Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
