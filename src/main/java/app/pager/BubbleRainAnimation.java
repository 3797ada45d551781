/*
 * Drives a field of ten random translucent white circles. The constructor seeds them above the
 * visible area, and every animation frame moves each circle down from its origin by 2*height*t,
 * where t is the interpolated time, then calls requestLayout on the service object. The circle
 * list belongs to this animation alone.
 */
package app.pager;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.Random;

import jp.garlero.garleroService.GarleroService002;

public class BubbleRainAnimation extends Animation {

    private final GarleroService002 service;
    private final float height;
    private final float width;
    private final ArrayList<Bubble> bubbles;

    public BubbleRainAnimation(GarleroService002 service, float height, float width) {

        this.bubbles = new ArrayList<>();
        this.service = service;
        this.height = height;
        this.width = width;

        spawnBubbles();

    }

    private void spawnBubbles() {

        Random random = new Random();

        // 0xa is ten, so the loop creates ten circles.
        for (int i = 0; i < 0xa; i++) {

            // Each fraction is nextInt(10)/10, one of 0.0 to 0.9; x spans 0 to 0.9 of the width,
            // radius 0 to 4.5, alpha 0 to 229.
            float distanceX = (float) random.nextInt(0xa) / (float) 0xa;
            // Subtracting height puts y between -height and -0.1*height, above the top; with
            // height 1000 and fraction 0.3, y is -700.
            float distanceY = (float) random.nextInt(0xa) / (float) 0xa;

            // Each new bubble is added to bubbles.
            bubbles.add(new Bubble(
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
     * y = origin.y + 2*height*t; a seed at -700 with height 1000 is at -700 when t=0 and at 1300,
     * below the bottom, when t=1.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        for (Bubble bubble : bubbles) {

            bubble.setPosition(
                    new PointF(
                            bubble.getOrigin().x,
                            bubble.getOrigin().y + (this.height * 2.0f * interpolatedTime)
                    )
            );

        }

        // Called once after all positions are updated, so one request covers the whole frame.
        this.service.requestLayout();

    }

}
