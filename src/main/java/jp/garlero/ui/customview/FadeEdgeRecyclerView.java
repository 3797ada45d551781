/*
 * RecyclerView whose fading edges can be switched off per side and whose overscroll glow can take
 * a custom color, both from layout attributes. The constructor reads four side flags, each on by
 * default, and an optional color. Each strength getter returns the framework's strength for an
 * enabled side and 0 for a disabled one. An edge effect factory tints every edge effect it
 * creates.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import resources.RowViewStyleable;

public final class FadeEdgeRecyclerView extends RecyclerView
{
    private boolean fadeLeft;
    private boolean fadeTop;
    private boolean fadeRight;
    private boolean fadeBottom;
    /**
     * Null when no color attribute is set, which leaves edge effects with their default color.
     */
    private Integer fadeColor;

    @Override
    protected float getLeftFadingEdgeStrength() {
        float fadeWidth;
        // A strength of 0 removes the fade on that side; these getters only matter where the
        // framework draws fading edges at all.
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

    public FadeEdgeRecyclerView(@NotNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FadeEdgeRecyclerView(@NotNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fadeLeft = true;
        fadeTop = true;
        fadeRight = true;
        fadeBottom = true;
        // The flags come from styleable indices 2 (left), 4 (top), 3 (right) and 1 (bottom), each
        // true when unset, and index 0 is the color. The array is recycled in finally even if
        // reading fails.
        TypedArray a = context.obtainStyledAttributes(attrs, RowViewStyleable.FadeEdgeView, 0, 0);

        try {
            fadeLeft = a.getBoolean(2, true);
            fadeTop = a.getBoolean(4, true);
            fadeRight = a.getBoolean(3, true);
            fadeBottom = a.getBoolean(1, true);
            // hasValue keeps fadeColor null when the attribute is absent, instead of storing the
            // fallback 0.
            if (a.hasValue(0)) {
                fadeColor = a.getColor(0, 0);
            }
        } finally {
            a.recycle();
        }

        setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @NonNull
            protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
                EdgeEffect effect = super.createEdgeEffect(view, direction);
                Integer color = fadeColor;
                if (color != null) {
                    int it = color;
                    effect.setColor(it);
                }

                return effect;
            }
        });
    }


}
