/*
 * A circle with fixed radius and colour, a fixed origin and a replaceable position; getBounds
 * returns the square around the current position.
 */
package app.pager;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.ColorInt;

public class Particle {
    private final PointF origin;
    private PointF position;
    private final float radius;
    @ColorInt
    private final int color;

    public Particle(PointF initialPosition, float radius, @ColorInt int color) {
        // position starts as the same PointF object as origin; setPosition swaps the reference
        // instead of writing into the object, so origin stays unchanged.
        this.origin = initialPosition;
        this.position = origin;
        this.radius = radius;
        this.color = color;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public PointF getOrigin() {
        return origin;
    }

    public RectF getBounds() {
        // Position (10,20) with radius 5 gives left 5, top 15, right 15 and bottom 25.
        return new RectF(position.x - radius, position.y - radius, position.x + radius, position.y + radius);
    }

    public void setPosition(PointF position) {
        this.position = position;
    }
}
