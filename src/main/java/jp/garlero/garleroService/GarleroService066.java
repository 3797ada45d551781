/*
 * Gives the frame an outline shaped as an upper half-circle as wide as the view, and installs it
 * once the first layout pass happens. playLaunchAnimation gets a GarleroService062 view and an
 * animation from BubbleRiseFactory, adds the view over the whole frame and starts it. Each call
 * adds another child.
 */
package jp.garlero.garleroService;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import app.pager.ArcPaths;
import app.pager.BubbleRiseFactory;

public class GarleroService066 extends FrameLayout {
    public GarleroService066(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GarleroService066(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        setupOutline();
    }

    private void setupOutline() {
        // Only logs if the path for center (0, 0) and radius 100 is null; the path itself is not
        // kept.
        if (ArcPaths.createLowerHalfCircle(new PointF(0f, 0f), 100f) == null) Log.d("TAG", "lower hemisphere is null");

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver observer = getViewTreeObserver();
                if (!observer.isAlive()) {
                    return;
                }

                // Returns early if the observer is dead. Otherwise the listener removes itself
                // here, so the outline provider is set only once.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The center sits on the top edge at half the width, and the radius is
                        // half the width. A 400-pixel-wide view gets center (200, 0) and radius
                        // 200.
                        Path path = ArcPaths.createUpperHalfCircle(new PointF(getWidth() / 2f, 0f),
                                (float) getWidth() / 2f);
                        outline.setConvexPath(path);
                    }
                });
            }
        });
    }

    public void playLaunchAnimation() {
        Pair<GarleroService062, ? extends Animation> animation = BubbleRiseFactory.create(getContext(), this,
                getResources().getInteger(android.R.integer.config_longAnimTime) * 10L);
        addView(animation.first, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        animation.first.startAnimation(animation.second);
    }
}
