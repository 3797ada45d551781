/*
 * Static helpers that build a closed Path inside a given rectangle and draw it with the caller's
 * Paint. The paint's style decides whether the shape is filled or outlined. The three shapes are a
 * downward triangle, a diamond and an upward triangle.
 */
package app.pager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class ShapeDrawer2 {
    public static void drawDownTriangle(Canvas canvas, Paint paint, RectF bounds) {
        // 下向き三角形を矩形内に描画する
        Path path = new Path();
        // The apex sits at the bottom center and the base runs along the top edge. For bounds
        // (0,0,10,10), the apex is (5,10) and the base runs from (0,0) to (10,0).
        path.moveTo(bounds.centerX(), bounds.bottom);
        path.lineTo(bounds.left, bounds.top);
        path.lineTo(bounds.right, bounds.top);
        path.lineTo(bounds.centerX(), bounds.bottom);
        path.close();

        canvas.drawPath(path, paint);
    }

    public static void drawDiamond(Canvas canvas, Paint paint, RectF bounds) {
        // ひし形を矩形内に描画する
        Path path = new Path();
        // The four vertices are the midpoints of the rectangle's edges, visited top, left, bottom,
        // right. For bounds (0,0,10,10), that is (5,0), (0,5), (5,10), (10,5).
        path.moveTo(bounds.centerX(), bounds.top);
        path.lineTo(bounds.left, bounds.centerY());
        path.lineTo(bounds.centerX(), bounds.bottom);
        path.lineTo(bounds.right, bounds.centerY());
        path.lineTo(bounds.centerX(), bounds.top);
        path.close();

        canvas.drawPath(path, paint);
    }

    public static void drawUpTriangle(Canvas canvas, Paint paint, RectF bounds) {
        // 上向き三角形を矩形内に描画する
        Path path = new Path();
        // The apex sits at the top center and the base along the bottom edge, which mirrors the
        // downward triangle.
        path.moveTo(bounds.centerX(), bounds.top);
        path.lineTo(bounds.left, bounds.bottom);
        path.lineTo(bounds.right, bounds.bottom);
        path.lineTo(bounds.centerX(), bounds.top);
        path.close();

        canvas.drawPath(path, paint);
    }
}
