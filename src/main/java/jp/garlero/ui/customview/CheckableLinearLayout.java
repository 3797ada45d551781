/*
 * A LinearLayout that keeps a checked flag for use in lists or option rows. setChecked changes the
 * flag only when the value differs, tells an optional listener and refreshes the drawable state.
 * onCreateDrawableState then appends state_checked so background selectors can react.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CheckableLinearLayout extends LinearLayout implements Checkable {
    private static final Companion Companion = new Companion();
    /**
     * While checked, this single-entry state array is merged into the layout's drawable state.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;
    @Nullable
    private OnCheckedChangeListener listener;

    public CheckableLinearLayout(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        // The comparison keeps repeated setChecked(true) calls from notifying again.
        if (this.checked != checked) {
            this.checked = checked;
            OnCheckedChangeListener onCheckedChangeListener = this.listener;
            if (onCheckedChangeListener != null) {
                // The listener gets the new value before the drawable state is refreshed.
                onCheckedChangeListener.onCheckedChanged(checked);
            }
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        // toggle flips the flag and relies on setChecked for notification and redrawing.
        setChecked(!this.checked);
    }

    @NotNull
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // This requests one more slot than the caller asked for so the checked state fits.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            // The merge fills that reserved slot of drawableState in place.
            mergeStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @NotNull
    public static final int[] mergeStates(@NotNull int[] baseStates, @NotNull int[] drawableStates) {
        return LinearLayout.mergeDrawableStates(baseStates, drawableStates);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
