/*
 * A static-only helper that reads the screen's pixel width from the context's display metrics.
 */
package app.util2;

import android.content.Context;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
