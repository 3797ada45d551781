package app.pager;

import android.graphics.Path;
import android.graphics.PointF;

public class ArcPathFactory {
    public static Path upArcPath(PointF pivot, float radius) {
        Path path = new Path();
        path.moveTo(pivot.x + radius, pivot.y);
        path.lineTo(pivot.x - radius, pivot.y);
        // addArc begins its own contour, so close() shuts the arc with a chord instead of joining
        // it to the line; pivot (50,50) and radius 10 give a line from (60,50) to (40,50) and an
        // oval box 40..60 by 50..60.
        path.addArc(
                pivot.x - radius,
                pivot.y,
                pivot.x + radius,
                pivot.y + radius,
                180, -180
        );
        path.close();
        return path;
    }

    public static Path downArcPath(PointF pivot, float radius) {
        Path path = new Path();
        path.moveTo(pivot.x - radius, pivot.y);
        path.lineTo(pivot.x + radius, pivot.y);
        // Same as upArcPath, but the oval box spans pivot.y − radius to pivot.y and the sweep
        // starts at 0 degrees.
        path.addArc(
                pivot.x - radius,
                pivot.y - radius,
                pivot.x + radius,
                pivot.y,
                0, -180
        );
        path.close();
        return path;
    }
}
