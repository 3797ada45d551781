/*
 * TabLayout whose fading edges can be switched off per side from layout attributes; each side
 * stays on unless its attribute says false. The constructor stores the flags, and each strength
 * getter returns the framework's strength for an enabled side and 0 for a disabled one.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

import resources.RowViewStyleable;

public final class FadeEdgeTabLayout extends TabLayout
{
    private boolean fadeLeft;
    private boolean fadeTop;
    private boolean fadeRight;
    private boolean fadeBottom;

    @Override
    protected float getLeftFadingEdgeStrength() {
        float fadeWidth;
        // With fadeLeft false the left strength is 0, so no fade is drawn on that side.
        if (fadeLeft) {
            fadeWidth = super.getLeftFadingEdgeStrength();
        } else {
            fadeWidth = 0.0F;
        }

        return fadeWidth;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        float fadeWidth;
        if (fadeRight) {
            fadeWidth = super.getRightFadingEdgeStrength();
        } else {
            fadeWidth = 0.0F;
        }

        return fadeWidth;
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        float fadeHeight;
        if (fadeTop) {
            fadeHeight = super.getTopFadingEdgeStrength();
        } else {
            fadeHeight = 0.0F;
        }

        return fadeHeight;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        float fadeHeight;
        if (fadeBottom) {
            fadeHeight = super.getBottomFadingEdgeStrength();
        } else {
            fadeHeight = 0.0F;
        }

        return fadeHeight;
    }

    public FadeEdgeTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FadeEdgeTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fadeLeft = true;
        fadeTop = true;
        fadeRight = true;
        fadeBottom = true;
        TypedArray a = context.obtainStyledAttributes(attrs, RowViewStyleable.FadeEdgeView, 0, 0);

        try {
            // Reads the same styleable and indices as FadeEdgeRecyclerView (2 left, 4 top, 3
            // right, 1 bottom), defaulting to true; the color at index 0 is not read here. The
            // array is recycled in finally.
            fadeLeft = a.getBoolean(2, true);
            fadeTop = a.getBoolean(4, true);
            fadeRight = a.getBoolean(3, true);
            fadeBottom = a.getBoolean(1, true);
        } finally {
          a.recycle();
        }

    }


}
