// Stand-in for the indeterminate-checkbox library (com.buildware, not served): a CheckBox with a
// third, indeterminate state. Setting checked or unchecked leaves that state; a toggle from it
// goes to checked.
package com.buildware.widget.indeterm;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class IndeterminateCheckBox extends AppCompatCheckBox {
    private boolean indeterminate;

    public IndeterminateCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate;
            refreshDrawableState();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Called by the superclass constructor too, before this class's fields are set up.
        indeterminate = false;
        super.setChecked(checked);
    }

    @Override
    public void toggle() {
        if (indeterminate) {
            setChecked(true);
        } else {
            super.toggle();
        }
    }
}
