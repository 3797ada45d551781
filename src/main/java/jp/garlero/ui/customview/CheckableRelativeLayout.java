/*
 * A RelativeLayout that can be checked, with a flag, an optional change listener and a drawable
 * state that gains state_checked while checked. setChecked is the single path for changes; it
 * skips same-value calls, notifies, and calls refreshDrawableState, which rebuilds the state via
 * onCreateDrawableState.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private static final Companion Companion = new Companion();
    /**
     * This single-entry array is what makes checked-state selectors match this layout.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;
    @Nullable
    private OnCheckedChangeListener listener;

    public CheckableRelativeLayout(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setOnCheckedChangeListener(@Nullable OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // When the value is unchanged, nothing happens: no callback and no redraw.
        if (this.checked != checked) {
            this.checked = checked;
            OnCheckedChangeListener onCheckedChangeListener = this.listener;
            if (onCheckedChangeListener != null) {
                // The callback receives the new value, which is already stored in the flag.
                onCheckedChangeListener.onCheckedChanged(checked);
            }
            // Refreshing after notification makes the drawable state pick up the updated flag.
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        // toggle delegates to setChecked, so the same guard and notification apply.
        setChecked(!this.checked);
    }

    @NotNull
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the checked state merged in below.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            // The merge writes into drawableState in place, so its return value is not needed.
            mergeStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @NotNull
    public static final int[] mergeStates(@NotNull int[] baseStates, @NotNull int[] drawableStates) {
        return RelativeLayout.mergeDrawableStates(baseStates, drawableStates);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
