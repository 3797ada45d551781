/*
 * Static helpers that trace a shape inside a RectF and draw it with the caller's Paint, filled or
 * outlined according to the paint's style: a triangle pointing down, a triangle pointing up, or a
 * diamond. Each call builds a new Path.
 */
package app.pager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class ShapeDrawer {
    public static void drawDownTriangle(Canvas canvas, Paint paint, RectF bounds) {
        // With bounds 0,0,100,100 the apex is (50,100) and the top corners are (0,0) and (100,0);
        // the explicit line back to the apex already closes the outline before close().
        Path path = new Path();
        //始点に移動
        path.moveTo(bounds.centerX(), bounds.bottom);
        //左上のピンに移動
        path.lineTo(bounds.left, bounds.top);
        //右上のピンまで移動
        path.lineTo(bounds.right, bounds.top);
        //始点
        path.lineTo(bounds.centerX(), bounds.bottom);
        path.close();
        canvas.drawPath(path, paint);
    }

    public static void drawDiamond(Canvas canvas, Paint paint, RectF bounds) {
        // The vertices sit at the edge midpoints: bounds 0,0,100,100 give (50,0), (0,50), (50,100)
        // and (100,50).
        Path path = new Path();
        //始点
        path.moveTo(bounds.centerX(), bounds.top);
        //左
        path.lineTo(bounds.left, bounds.centerY());
        //下
        path.lineTo(bounds.centerX(), bounds.bottom);
        //右
        path.lineTo(bounds.right, bounds.centerY());
        //始点
        path.lineTo(bounds.centerX(), bounds.top);

        path.close();
        canvas.drawPath(path, paint);
    }



    public static void drawUpTriangle (Canvas canvas, Paint paint, RectF bounds) {
        // Mirror of drawDownTriangle: the apex is at the top centre and the base runs along the
        // bottom edge.
        Path path = new Path();
        //始点
        path.moveTo(bounds.centerX(), bounds.top);
        //左下
        path.lineTo(bounds.left, bounds.bottom);
        //右下
        path.lineTo(bounds.right, bounds.bottom);
        //始点
        path.lineTo(bounds.centerX(), bounds.top);

        path.close();
        canvas.drawPath(path, paint);
    }
}
