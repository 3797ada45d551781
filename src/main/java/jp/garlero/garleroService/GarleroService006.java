/*
 * A FrameLayout that, on playLaunchAnimation, gets a view and its Animation from
 * BubbleRainFactory, adds the view to fill this layout and starts the animation on it. The long
 * value passed to the factory is ten times the platform's config_longAnimTime.
 */
package jp.garlero.garleroService;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import app.pager.BubbleRainFactory;

/** Hosts the bubble-rain animation (as GarleroService066 hosts the bubble rise). */
public class GarleroService006 extends FrameLayout {
    public GarleroService006(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void playLaunchAnimation() {
        Pair<GarleroService002, ? extends Animation> animation = BubbleRainFactory.create(getContext(), this,
                getResources().getInteger(android.R.integer.config_longAnimTime) * 10L);
        // Each call adds one more full-size view to this layout.
        addView(animation.first, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        animation.first.startAnimation(animation.second);
    }
}
