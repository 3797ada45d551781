/*
 * Pairs a new GarleroService062 with a BubbleRiseAnimation sized from the holder's current height
 * and width, given the duration and set to repeat without end.
 */
package app.pager;

import android.content.Context;
import android.view.View;

import androidx.core.util.Pair;

import jp.garlero.garleroService.GarleroService062;

public class BubbleRiseFactory {

    public static Pair<GarleroService062, BubbleRiseAnimation> create(Context context, View holder, long duration) {

        GarleroService062 service = new GarleroService062(context);
        // The size is captured now; an unmeasured holder gives 0 and 0, so every marker starts at
        // (0,0) with no vertical travel.
        BubbleRiseAnimation animation = new BubbleRiseAnimation(service, holder.getHeight(), holder.getWidth());

        animation.setDuration(duration);
        animation.setRepeatCount(BubbleRiseAnimation.INFINITE);

        return new Pair<>(service, animation);

    }

}
