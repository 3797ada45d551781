/*
 * Seeds ten random translucent white CircleMarker objects into the list returned by the service's
 * getShapes(), placed above the top edge. On each frame every marker's position is set to its
 * getCenter() point moved by 2*height*t along y, t being the interpolated time, after which
 * requestLayout is called on the service.
 */
package app.pager;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.Random;

import jp.garlero.garleroService.GarleroService062;

public class BubbleRiseAnimation extends Animation {

    private final GarleroService062 service;
    private final float height;
    private final float width;
    private final ArrayList<CircleMarker> bubbles;

    public BubbleRiseAnimation(GarleroService062 service, float height, float width) {

        // Assigned before spawnBubbles runs, because spawning appends to this list.
        this.bubbles = service.getShapes();
        this.service = service;
        this.height = height;
        this.width = width;

        spawnBubbles();

    }

    private void spawnBubbles() {

        Random random = new Random();

        for (int i = 0; i < 0xa; i++) {

            // Fractions are nextInt(10)/10, one of 0.0 to 0.9, so x spans 0 to 0.9 of the width;
            // radius is 0 to 4.5 and alpha 0 to 229.
            float distanceX = (float) random.nextInt(0xa) / (float) 0xa;
            // Subtracting height places y from -height to -0.1*height; height 800 and fraction 0.5
            // give -400.
            float distanceY = (float) random.nextInt(0xa) / (float) 0xa;

            bubbles.add(new CircleMarker(
                    new PointF(
                            this.width * distanceX,
                            (this.height * distanceY) - this.height
                    ),
                    5.0f * random.nextInt(0xa) / (float) 0xa,
                    Color.argb((int) (random.nextInt(0xa) / (float) 0xa * 255.0f), 0xff, 0xff, 0xff)
            ));

        }

    }

    /**
     * Offset is 2*height*t added to y: with height 800, a centre at -400 is placed at 400 when
     * t=0.5 and at 1200 when t=1.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Each step places the bubble at its fixed centre plus the offset for this time.
        for (CircleMarker bubble : bubbles) {

            bubble.setPosition(
                    new PointF(
                            bubble.getCenter().x,
                            bubble.getCenter().y + (this.height * 2.0f * interpolatedTime)
                    )
            );

        }

        // One layout request per frame, made after every marker has its new position.
        this.service.requestLayout();

    }

}
