/*
 * Pairs a new GarleroService002 with a rain animation sized from the holder view's current height
 * and width, set to the given duration and to repeat without end.
 */
package app.pager;

import android.content.Context;
import android.view.View;

import androidx.core.util.Pair;

import jp.garlero.garleroService.GarleroService002;

public class BubbleRainFactory {

    public static Pair<GarleroService002, BubbleRainAnimation> create(Context context, View holder, long duration) {

        GarleroService002 service = new GarleroService002(context);
        // Size is read once; if the holder has not been laid out, both are 0, so every circle
        // starts at (0,0) and never moves.
        BubbleRainAnimation animation = new BubbleRainAnimation(service, holder.getHeight(), holder.getWidth());

        animation.setDuration(duration);
        animation.setRepeatCount(BubbleRainAnimation.INFINITE);

        return new Pair<>(service, animation);

    }

}
