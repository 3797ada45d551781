/*
 * Holds a circle marker's fixed center, radius and ARGB color, plus a position that can be moved,
 * and builds its square bounding box from the current position.
 */
package app.pager;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.ColorInt;

public class CircleMarker {
    private PointF position;
    private final PointF center;
    private final float radius;

    @ColorInt
    private final int color;

    public CircleMarker(PointF center, float radius, @ColorInt int color) {
        // Center and position start as the same PointF object, and setPosition replaces only the
        // position reference, so getCenter keeps returning the starting point.
        this.center = this.position = center;
        this.radius = radius;
        this.color = color;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public PointF getCenter() {
        return center;
    }

    public RectF getBounds() {
        // Center (10,20) with radius 5 gives left 5, top 15, right 15, bottom 25.
        return new RectF(position.x - radius, position.y - radius, position.x + radius, position.y + radius);
    }

    public void setPosition(PointF position) {
        this.position = position;
    }
}
