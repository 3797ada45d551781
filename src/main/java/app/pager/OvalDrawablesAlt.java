/*
 * Makes a new solid-colour GradientDrawable with OVAL shape, filling whatever bounds it gets, so
 * square bounds give a circle.
 */
package app.pager;

import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;

public class OvalDrawablesAlt {

    public static GradientDrawable createCircleDrawable(@ColorInt int color) {

        final GradientDrawable circleDrawable = new GradientDrawable();

        circleDrawable.setShape(GradientDrawable.OVAL);
        circleDrawable.setColor(color);

        return circleDrawable;

    }

}
