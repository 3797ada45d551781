/*
 * Draws each marker in the shapes list in that marker's color and bounds, and picks the shape from
 * the marker's list index. getShapes hands out the live list, so markers added or removed through
 * it show up on the next draw pass.
 */
package jp.garlero.garleroService;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import app.pager.CircleMarker;
import app.pager.ShapeDrawer2;

public class GarleroService062 extends View {
    /**
     * One Paint is reused for every marker; its color is reset before each shape is drawn.
     */
    private Paint paint = new Paint();

    private ArrayList<CircleMarker> shapes = new ArrayList<>();

    public GarleroService062(Context context) {
        super(context);
    }

    public GarleroService062(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArrayList<CircleMarker> getShapes() {
        return shapes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < shapes.size(); i++) {
            CircleMarker marker = shapes.get(i);
            paint.setColor(marker.getColor());
            // Index 0 gives a diamond, 1 an up triangle, 2 a down triangle, then the cycle
            // repeats: index 4 gives 4 % 3 = 1, an up triangle.
            switch (i % 3) {
                case 0:
                    ShapeDrawer2.drawDiamond(canvas, paint, marker.getBounds());
                    break;
                case 1:
                    ShapeDrawer2.drawUpTriangle(canvas, paint, marker.getBounds());
                    break;
                case 2:
                default:
                    ShapeDrawer2.drawDownTriangle(canvas, paint, marker.getBounds());
                    break;
            }
        }
    }
}
