/*
 * A profile row with a title and a value, whose layout and reactions come from subclasses. The
 * constructor reads an integer from the styled row attributes, turns it into a ProfileItem and
 * shows that item's label as the title. Each value setter funnels into setStringValue or
 * setPrData, which fill a text view and call onDataChanged. A null, negative or empty input calls
 * onValueCleared instead.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import jp.garlero.R;
import jp.garlero.util.app.ProfileDialogs;

import app.model.gender.LabeledOption;
import app.model.gender.ProfileItem;

import resources.RowViewStyleable;

public abstract class BaseProfileView extends LinearLayout {

    protected TextView titleView;
    protected TextView valueView;
    protected TextView multipleTextView;
    protected ProfileItem labelType;

    public BaseProfileView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseProfileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getLayoutId runs inside the super constructor, before any subclass field initialisers,
        // so it must not depend on subclass instance fields.
        View v = inflate(context, getLayoutId(), this);
        titleView = v.findViewById(R.id.titleTv);
        valueView = v.findViewById(R.id.valueTv);
        // Only setPrData writes to this view.
        multipleTextView = v.findViewById(R.id.multipleTextTv);
        TypedArray ta = context.obtainStyledAttributes(attrs, RowViewStyleable.rowViewAttrs, 0, 0);
        int index = 0;
        try {
            // Attribute index 0 of rowViewAttrs is read, and it defaults to 0 when the XML does
            // not set it.
            index = ta.getInt(0, 0);
        } finally {
            ta.recycle();
        }
        labelType = ProfileItem.valueOf(index);
        titleView.setText(labelType.getLabel(false, null));
        // bindViews runs after the title is set, so subclasses see it already filled.
        bindViews(v);
    }

    protected abstract int getLayoutId();

    protected abstract void bindViews(View v);

    protected abstract void onDataChanged();

    protected abstract void onValueCleared();

    public void setPrData(@Nullable String s) {
        if (s == null) {
            onValueCleared();
            return;
        }
        multipleTextView.setText(s);
        onDataChanged();
    }

    public void setStringValue(@Nullable String s) {
        if (s == null) {
            onValueCleared();
            return;
        }
        valueView.setText(s);
        onDataChanged();
    }

    public void setValue(@Nullable Long id) {
        // Negative ids count as "no value", while 0 is still looked up.
        if (id == null || id < 0) {
            onValueCleared();
            return;
        }
        // A null name from the lookup ends in onValueCleared, through setStringValue.
        setStringValue(ProfileDialogs.getAreaNameById(id));
    }

    public void setValue(@Nullable List<?> groups) {
        if (groups == null || groups.isEmpty()) {
            onValueCleared();
            return;
        }
        // The same applies here: a null result from joinLabels clears the row instead of showing
        // text.
        setStringValue(ProfileDialogs.joinLabels(groups));
    }

    public void setValue(@Nullable LabeledOption value) {
        if (value == null) {
            onValueCleared();
            return;
        }
        setStringValue(value.getLabel());
    }
}
