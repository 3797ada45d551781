/*
 * A ConstraintLayout that can be checked: it stores a flag, tells an optional listener when the
 * flag changes and adds state_checked to its drawable state while the flag is set. setChecked
 * updates the flag, notifies, then calls refreshDrawableState, which leads back to
 * onCreateDrawableState.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Checkable;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CheckableConstraintLayout extends ConstraintLayout implements Checkable {
    private static final Companion Companion = new Companion();
    /**
     * This holds the platform checked attribute that is merged into the drawable state when the
     * layout is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;
    @Nullable
    private OnCheckedChangeListener listener;

    public CheckableConstraintLayout(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableConstraintLayout(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        // The guard makes repeated calls with an unchanged value silent.
        if (this.checked != checked) {
            this.checked = checked;
            OnCheckedChangeListener onCheckedChangeListener = this.listener;
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(checked);
            }
            // Refreshing after the flag changes makes onCreateDrawableState see the new value.
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        // toggle goes through setChecked, so it notifies the listener as well.
        setChecked(!this.checked);
    }

    @NotNull
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot requested here is where state_checked is placed.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            // The return value is ignored because the merge writes into drawableState itself.
            mergeStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @NotNull
    public static final int[] mergeStates(@NotNull int[] baseStates, @NotNull int[] drawableStates) {
        return ViewGroup.mergeDrawableStates(baseStates, drawableStates);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
