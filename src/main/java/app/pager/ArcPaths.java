/*
 * Builds closed paths for the lower and upper halves around a centre point. Each method first
 * draws a straight line across the full 2*radius width at the centre's height, then adds an arc
 * inside a box that lies below or above that line.
 */
package app.pager;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class ArcPaths {

    public static Path createLowerHalfCircle(PointF center, float radius) {

        Path path;
        path = new Path();
        path.moveTo(center.x + radius, center.y);
        path.lineTo(center.x - radius, center.y);
        // The box is 2*radius wide but only radius tall; with centre (50,50) and radius 10 it
        // spans (40,50)-(60,60).
        RectF rectF = new RectF(center.x - radius, center.y,
                center.x + radius, center.y + radius);
        // Starts at 180 degrees (left) and sweeps -180 counterclockwise on screen, passing 90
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
        // Starts at 0 degrees (right) and sweeps -180, passing 270 degrees, the top of the box
        // above the centre.
        path.addArc(rectF, 0, -180);
        path.close();
        return path;

    }

}
