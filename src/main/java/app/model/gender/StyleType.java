/*
 * Defines ten style choices as codes 1 to 10 with labels from string resources. getLabels and
 * valueOf(int) both follow declaration order, so picker index i stores code i + 1, and toString
 * yields the code.
 */
package app.model.gender;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * スタイル種別
 */
public enum StyleType implements LabeledOption {
    /**
     * Labels are cached from appContext at class init, so appContext must be initialised first.
     */
    TYPE_1(1, CustomApplication.appContext.getString(R.string.style_type_1)),
    TYPE_2(2, CustomApplication.appContext.getString(R.string.style_type_2)),
    TYPE_3(3, CustomApplication.appContext.getString(R.string.style_type_3)),
    TYPE_4(4, CustomApplication.appContext.getString(R.string.style_type_4)),
    TYPE_5(5, CustomApplication.appContext.getString(R.string.style_type_5)),
    TYPE_6(6, CustomApplication.appContext.getString(R.string.style_type_6)),
    TYPE_7(7, CustomApplication.appContext.getString(R.string.style_type_7)),
    TYPE_8(8, CustomApplication.appContext.getString(R.string.style_type_8)),
    TYPE_9(9, CustomApplication.appContext.getString(R.string.style_type_9)),
    TYPE_10(10, CustomApplication.appContext.getString(R.string.style_type_10));


    /**
     * Final and set once in the constructor; value is what valueOf(int) compares against.
     */
    private final int value;
    private final String label;

    /**
     * Codes are explicit, one above each ordinal, so reordering constants changes picker positions
     * but not stored codes.
     */
    StyleType(int value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * 選択肢ラベルの配列を返却する
     * @return String[]
     */
    public static String[] getLabels() {
        // Builds a new array on each call; ret[9] holds TYPE_10's label.
        StyleType[] types = StyleType.values();
        String[] ret = new String[StyleType.values().length];
        for (int i = 0; i < types.length; i++) {
            ret[i] = types[i].getLabel();
        }
        return ret;
    }

    /**
     * スタイル種別をvalueから返す
     * @param value 対象値
     * @return StyleType
     */
    public static StyleType valueOf(int value) {
        // Unmatched codes such as 0 or 11 return null, which callers must handle.
        for (StyleType type : StyleType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // TYPE_10 prints as "10", not its constant name.
        return String.valueOf(value);
    }

}
