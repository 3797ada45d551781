/*
 * Indeterminate checkbox whose toggle from the indeterminate state lands on unchecked.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.buildware.widget.indeterm.IndeterminateCheckBox;

public final class CustomIndeterminateCheckbox extends IndeterminateCheckBox
{
    @Override
    public void toggle(){
        // A checked or unchecked box toggles as usual; only the indeterminate case is replaced by
        // setChecked(false).
        if (isIndeterminate()) {
            setChecked(false);
        } else {
            super.toggle();
        }
    }

    public CustomIndeterminateCheckbox(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomIndeterminateCheckbox(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
         super(context, attrs, defStyleAttr);
     }
}
