/*
 * Holds one circle with a fixed origin, radius and colour, plus a current position that starts at
 * the origin and is replaced as the circle moves; getBounds derives its square box from that
 * position.
 */
package app.pager;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.ColorInt;

public class Bubble {

    private final PointF origin;
    private final float radius;

    @ColorInt
    private final int color;

    private PointF position;

    public Bubble(PointF origin, float radius, @ColorInt int color) {

        this.origin = origin;
        // position refers to the origin object until setPosition replaces it, so before any move
        // the bounds sit around the origin.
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

    /**
     * A new RectF each call; position (20,30) with radius 5 gives (15,25)-(25,35).
     */
    public RectF getBounds() {

        return new RectF(
                position.x - radius,
                position.y - radius,
                position.x + radius,
                position.y + radius
        );

    }

    public void setPosition(PointF position) {

        this.position = position;

    }

}
