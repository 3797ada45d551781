/*
 * Builds closed paths for the lower and upper halves around a centre point. Each method draws a
 * straight line across the 2*radius width at the centre's height, then adds an arc inside a box
 * lying below or above that line.
 */
package app.pager;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class ArcShapes {

    public static Path createLowerHalfCircle(PointF center, float radius) {

        Path path;
        path = new Path();
        path.moveTo(center.x + radius, center.y);
        path.lineTo(center.x - radius, center.y);
        // The box is 2*radius wide but radius tall; with centre (50,50) and radius 10 it is
        // (40,50)-(60,60).
        RectF rectF = new RectF(center.x - radius, center.y,
                center.x + radius, center.y + radius);
        // Begins at 180 degrees, the left side, and sweeps -180 counterclockwise through 90
        // degrees, the box's bottom.
        path.addArc(rectF, 180, -180);
        path.close();
        return path;

    }

    public static Path createUpperHalfCircle(PointF center, float radius) {

        Path path = new Path();
        path.moveTo(center.x - radius, center.y);
        path.lineTo(center.x + radius, center.y);
        RectF rectF = new RectF(center.x - radius, center.y - radius,
                center.x + radius, center.y);
        // Begins at 0 degrees and sweeps -180 through 270 degrees, the top of the box above the
        // centre line.
        path.addArc(rectF, 0, -180);
        path.close();
        return path;

    }

}
