/*
 * Enumerates eighteen user-attribute choices with codes 1 to 18 and labels from string resources,
 * implementing LabeledOption for pickers. getLabels lists the labels and valueOf(int) maps codes
 * back. Both iterate values() in declaration order, so picker index i matches code i + 1. toString
 * returns the code, so concatenation writes a number rather than TYPE_n.
 */
package app.model.gender;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * ユーザー属性種別
 */
public enum UserAttributeType implements LabeledOption {
    /**
     * Labels are cached at class init from appContext, so CustomApplication.appContext must be set
     * before this enum is first loaded. A locale switch after that keeps the old text.
     */
    TYPE_1(1, CustomApplication.appContext.getString(R.string.user_attribute_type_1)),
    TYPE_2(2, CustomApplication.appContext.getString(R.string.user_attribute_type_2)),
    TYPE_3(3, CustomApplication.appContext.getString(R.string.user_attribute_type_3)),
    TYPE_4(4, CustomApplication.appContext.getString(R.string.user_attribute_type_4)),
    TYPE_5(5, CustomApplication.appContext.getString(R.string.user_attribute_type_5)),
    TYPE_6(6, CustomApplication.appContext.getString(R.string.user_attribute_type_6)),
    TYPE_7(7, CustomApplication.appContext.getString(R.string.user_attribute_type_7)),
    TYPE_8(8, CustomApplication.appContext.getString(R.string.user_attribute_type_8)),
    TYPE_9(9, CustomApplication.appContext.getString(R.string.user_attribute_type_9)),
    TYPE_10(10, CustomApplication.appContext.getString(R.string.user_attribute_type_10)),
    TYPE_11(11, CustomApplication.appContext.getString(R.string.user_attribute_type_11)),
    TYPE_12(12, CustomApplication.appContext.getString(R.string.user_attribute_type_12)),
    TYPE_13(13, CustomApplication.appContext.getString(R.string.user_attribute_type_13)),
    TYPE_14(14, CustomApplication.appContext.getString(R.string.user_attribute_type_14)),
    TYPE_15(15, CustomApplication.appContext.getString(R.string.user_attribute_type_15)),
    TYPE_16(16, CustomApplication.appContext.getString(R.string.user_attribute_type_16)),
    TYPE_17(17, CustomApplication.appContext.getString(R.string.user_attribute_type_17)),
    TYPE_18(18, CustomApplication.appContext.getString(R.string.user_attribute_type_18));


    /**
     * Final and assigned once in the constructor; value is the persisted code compared by
     * valueOf(int).
     */
    private final int value;
    private final String label;

    /**
     * Codes are passed explicitly rather than derived from ordinal(), which starts at 0; TYPE_18
     * has ordinal 17 and code 18.
     */
    UserAttributeType(int value, String label) {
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
        UserAttributeType[] types = UserAttributeType.values();
        // Builds a fresh array on each call, sized to the 18 constants; ret[17] holds TYPE_18's
        // label.
        String[] ret = new String[UserAttributeType.values().length];
        for (int i = 0; i < types.length; i++) {
            ret[i] = types[i].getLabel();
        }
        return ret;
    }

    /**
     * ユーザー属性種別をvalueから返す
     * @param value 対象値
     * @return UserAttributeType
     */
    public static UserAttributeType valueOf(int value) {
        // Linear scan over values(). This int overload coexists with Enum.valueOf(String) and,
        // unlike it, returns null on a miss such as 19.
        for (UserAttributeType type : UserAttributeType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // TYPE_7 prints as "7".
        return String.valueOf(value);
    }

}
