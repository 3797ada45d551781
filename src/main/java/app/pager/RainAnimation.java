/*
 * Animation that builds ten white particles above the area, with random positions, sizes and
 * transparency. On each frame it moves them down from their origins and asks the GarleroService032
 * view to lay out again. Width and height are fixed at construction.
 */
package app.pager;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.Random;

import jp.garlero.garleroService.GarleroService032;

public class RainAnimation extends Animation {
    private final ArrayList<Particle> particles = new ArrayList<>();
    private final GarleroService032 service;
    private final float height;
    private final float width;


    public RainAnimation(GarleroService032 service, float height, float width) {
        this.service = service;
        this.height = height;
        this.width = width;
        spawnParticles();
    }

    private void spawnParticles() {
        Random random = new Random();
        // Each random factor is k/10 with k from 0 to 9, giving x from 0 to 0.9·width, y from
        // −height to −0.1·height, radius from 0 to 4.5, and alpha from 0 to 229. With zero width
        // and height, every particle sits at (0,0).
        for (int i = 0; i < 10; i++) {
            // Each particle is built and added to particles.
            Particle particle = new Particle(
                    new PointF(
                            width * (random.nextInt(10) / 10f),
                            height * (random.nextInt(10) / 10f) - height
                    ),
                    5f * random.nextInt(10) / 10f,
                    Color.argb(
                            (int) (255 * (random.nextInt(10) / 10f)),
                            255, 255, 255
                    )
            );
            particles.add(particle);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The offset is 2·height·interpolatedTime. With height 1000, a particle starting at y −700
        // is at 300 halfway through and at 1300 at the end, below the area.
        for (Particle particle : particles) {
            particle.setPosition(new PointF(
                    particle.getOrigin().x,
                    particle.getOrigin().y + 2 * height * interpolatedTime
            ));
        }

        // Requested on every frame, after all particles have moved.
        service.requestLayout();
    }
}
