/*
 * A button that keeps a checked flag, reports each real change to an optional listener and exposes
 * the flag as the platform state_checked drawable state. setChecked stores the flag, notifies the
 * listener and then refreshes the drawable state, which calls back into onCreateDrawableState to
 * merge in the checked state.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CheckableButton extends AppCompatButton implements Checkable {
    private static final Companion Companion = new Companion();
    /**
     * This state is appended to the view's drawable state while checked, so selectors can style
     * the checked look.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;
    @Nullable
    private OnCheckedChangeListener listener;

    /**
     * This is the only constructor, so callers must pass defStyleAttr explicitly.
     */
    public CheckableButton(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        // Setting the current value again does nothing, so the listener fires only on actual
        // changes.
        if (this.checked != checked) {
            this.checked = checked;
            OnCheckedChangeListener onCheckedChangeListener = this.listener;
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(checked);
            }
            // The listener runs before the visual state is refreshed.
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    @NotNull
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the checked state that mergeStates may write into this
        // array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            // The state is merged into drawableState in place; the returned array is the same one.
            mergeStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @NotNull
    public static final int[] mergeStates(@NotNull int[] baseStates, @NotNull int[] drawableStates) {
        return Button.mergeDrawableStates(baseStates, drawableStates);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
