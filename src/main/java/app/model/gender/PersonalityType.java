/*
 * Defines sixteen personality choices, each an integer code 1 to 16 paired with a label from
 * string resources. getLabels feeds a picker in declaration order and valueOf(int) converts a
 * saved code back, so selecting index i stores code i + 1. toString returns the code, keeping
 * concatenated output numeric.
 */
package app.model.gender;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * 性格種別
 */
public enum PersonalityType implements LabeledOption {
    /**
     * Labels are cached at class init from appContext, so appContext must exist before first use and
     * locale changes are not reflected.
     */
    TYPE_1(1, CustomApplication.appContext.getString(R.string.personality_type_1)),
    TYPE_2(2, CustomApplication.appContext.getString(R.string.personality_type_2)),
    TYPE_3(3, CustomApplication.appContext.getString(R.string.personality_type_3)),
    TYPE_4(4, CustomApplication.appContext.getString(R.string.personality_type_4)),
    TYPE_5(5, CustomApplication.appContext.getString(R.string.personality_type_5)),
    TYPE_6(6, CustomApplication.appContext.getString(R.string.personality_type_6)),
    TYPE_7(7, CustomApplication.appContext.getString(R.string.personality_type_7)),
    TYPE_8(8, CustomApplication.appContext.getString(R.string.personality_type_8)),
    TYPE_9(9, CustomApplication.appContext.getString(R.string.personality_type_9)),
    TYPE_10(10, CustomApplication.appContext.getString(R.string.personality_type_10)),
    TYPE_11(11, CustomApplication.appContext.getString(R.string.personality_type_11)),
    TYPE_12(12, CustomApplication.appContext.getString(R.string.personality_type_12)),
    TYPE_13(13, CustomApplication.appContext.getString(R.string.personality_type_13)),
    TYPE_14(14, CustomApplication.appContext.getString(R.string.personality_type_14)),
    TYPE_15(15, CustomApplication.appContext.getString(R.string.personality_type_15)),
    TYPE_16(16, CustomApplication.appContext.getString(R.string.personality_type_16));

    /**
     * Assigned only in the constructor; value is the code matched by valueOf(int), and label is
     * the text returned by getLabel.
     */
    private int value;
    private String label;

    /**
     * Codes are given explicitly rather than taken from ordinal(), whose values start at 0; TYPE_1
     * has ordinal 0 but code 1.
     */
    PersonalityType(int value, String label) {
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
        // Builds a new array on each call; ret[0] is TYPE_1's label and ret[15] is TYPE_16's.
        PersonalityType[] types = PersonalityType.values();
        String[] ret = new String[PersonalityType.values().length];
        for (int i = 0; i < types.length; i++) {
            ret[i] = types[i].getLabel();
        }
        return ret;
    }

    /**
     * 性格種別をvalueから返す
     * @param value 対象値
     * @return PersonalityType
     */
    public static PersonalityType valueOf(int value) {
        // Scans every constant; an unknown code such as 17 yields null rather than an exception,
        // unlike Enum.valueOf(String).
        for (PersonalityType type : PersonalityType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // TYPE_5 becomes "5" rather than "TYPE_5".
        return String.valueOf(value);
    }

}
