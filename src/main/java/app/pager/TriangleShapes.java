/*
 * Fills shapes inscribed in a bounding rectangle onto a canvas with the caller's Paint: a triangle
 * pointing down, one pointing up, and a diamond touching the four edge midpoints. Each call builds
 * its own new Path.
 */
package app.pager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class TriangleShapes {

    public static void drawDownTriangle(Canvas canvas, Paint paint, RectF bounds) {

        final Path path = new Path();
        // Apex at the bottom centre, base along the top edge; bounds (0,0)-(10,10) give points
        // (5,10), (0,0) and (10,0).
        path.moveTo(bounds.centerX(), bounds.bottom);
        path.lineTo(bounds.left, bounds.top);
        path.lineTo(bounds.right, bounds.top);
        path.lineTo(bounds.centerX(), bounds.bottom);
        path.close();
        canvas.drawPath(path, paint);

    }

    public static void drawDiamond(Canvas canvas, Paint paint, RectF bounds) {

        final Path path = new Path();
        // Bounds (0,0)-(10,20) give corners (5,0), (0,10), (5,20) and (10,10), traced
        // counterclockwise on screen.
        path.moveTo(bounds.centerX(), bounds.top);
        path.lineTo(bounds.left, bounds.centerY());
        path.lineTo(bounds.centerX(), bounds.bottom);
        path.lineTo(bounds.right, bounds.centerY());
        path.lineTo(bounds.centerX(), bounds.top);
        path.close();
        canvas.drawPath(path, paint);

    }

    public static void drawUpTriangle(Canvas canvas, Paint paint, RectF bounds) {

        final Path path = new Path();
        // Apex at the top centre, base along the bottom; bounds (0,0)-(10,10) give (5,0), (0,10)
        // and (10,10).
        path.moveTo(bounds.centerX(), bounds.top);
        path.lineTo(bounds.left, bounds.bottom);
        path.lineTo(bounds.right, bounds.bottom);
        path.lineTo(bounds.centerX(), bounds.top);
        path.close();
        canvas.drawPath(path, paint);

    }

}
