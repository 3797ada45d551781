/*
 * Creates a GarleroService032 view and a RainAnimation sized from the parent's current size, sets
 * the given duration and endless repeat, and returns the view and the animation together.
 */
package app.pager;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import androidx.core.util.Pair;

import jp.garlero.garleroService.GarleroService032;

public class RainAnimationFactory {
    public static Pair<GarleroService032, RainAnimation> createRainAnimation(
            Context context,
            View parent,
            long duration) {
        GarleroService032 service = new GarleroService032(context);
        // getHeight and getWidth are read only once, here; if the parent has not been laid out yet
        // they are 0, and every particle stays at (0,0).
        RainAnimation animation = new RainAnimation(
                service,
                parent.getHeight(),
                parent.getWidth()
        );
        animation.setDuration(duration);
        // INFINITE repeat restarts interpolatedTime from 0 each cycle, so the particles jump back
        // to their origins.
        animation.setRepeatCount(Animation.INFINITE);
        return new Pair<>(service, animation);
    }
}
