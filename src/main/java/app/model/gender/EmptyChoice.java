/*
 * Placeholder option for no selection: code -1, outside the positive codes of the other options
 * here, with a localized empty label.
 */
package app.model.gender;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * 未選択
 */

public enum EmptyChoice implements LabeledOption {
    EMPTY;

    @Override
    public int getValue() {
        return -1;
    }

    @Override
    public String getLabel() {
        return CustomApplication.appContext.getString(R.string.empty_label);
    }
}
