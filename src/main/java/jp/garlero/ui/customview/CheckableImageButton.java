/*
 * An image button with a checked flag that reaches drawables as state_checked and is reported to
 * an optional listener. Changes go through setChecked, which ignores no-op calls, notifies the
 * listener and refreshes the drawable state. onCreateDrawableState then reserves one slot and
 * fills it while checked.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CheckableImageButton extends AppCompatImageButton implements Checkable {
    private static final Companion Companion = new Companion();
    /**
     * This array holds the single state added while checked, the platform state_checked attribute.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;
    @Nullable
    private OnCheckedChangeListener listener;

    public CheckableImageButton(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is the style-aware constructor; the two-argument one above is used when inflating from
     * XML.
     */
    public CheckableImageButton(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        // A call with the current value is ignored, so listeners never see duplicates.
        if (this.checked != checked) {
            this.checked = checked;
            OnCheckedChangeListener onCheckedChangeListener = this.listener;
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(checked);
            }
            // Refreshing triggers onCreateDrawableState, so the new flag is reflected in the
            // drawable.
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    @NotNull
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asking for extraSpace + 1 leaves room for the checked state appended below.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            // Unchecked, the extra slot stays unused, so the state array carries no checked entry.
            mergeStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @NotNull
    public static final int[] mergeStates(@NotNull int[] baseStates, @NotNull int[] drawableStates) {
        return ImageButton.mergeDrawableStates(baseStates, drawableStates);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
