/*
 * Returns a new GradientDrawable on each call: an oval filled with the given ARGB colour. It fills
 * whatever bounds it gets, so it only looks circular in square bounds.
 */
package app.pager;

import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;

public class CircleDrawableFactory {
    public static GradientDrawable createCircle(@ColorInt int value) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(value);
        return drawable;
    }
}
