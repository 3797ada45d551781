/*
 * Seven use-time choices, coded 1 to 7, each paired with a label from string resources. getLabels
 * fills a picker in declaration order, valueOf(int) maps a stored code back, and toString gives
 * the code.
 */
package app.model.gender;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * 利用時間種別
 */
public enum UseTimeType implements LabeledOption {
    /**
     * Labels are read once from appContext when the class initialises. Later locale changes are not
     * reflected.
     */
    TYPE_1(1, CustomApplication.appContext.getString(R.string.use_time_type_1)),
    TYPE_2(2, CustomApplication.appContext.getString(R.string.use_time_type_2)),
    TYPE_3(3, CustomApplication.appContext.getString(R.string.use_time_type_3)),
    TYPE_4(4, CustomApplication.appContext.getString(R.string.use_time_type_4)),
    TYPE_5(5, CustomApplication.appContext.getString(R.string.use_time_type_5)),
    TYPE_6(6, CustomApplication.appContext.getString(R.string.use_time_type_6)),
    TYPE_7(7, CustomApplication.appContext.getString(R.string.use_time_type_7));


    /**
     * Set only in the constructor; value is the stored code, and label is the cached text.
     */
    private int value;
    private String label;

    /**
     * Codes are explicit rather than ordinal-based, so TYPE_1 stores 1 although its ordinal is 0.
     */
    UseTimeType(int value, String label) {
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
        UseTimeType[] types = UseTimeType.values();
        // The result length is the constant count, 7, and ret[6] is TYPE_7's label.
        String[] ret = new String[UseTimeType.values().length];
        for (int i = 0; i < types.length; i++) {
            ret[i] = types[i].getLabel();
        }
        return ret;
    }

    /**
     * 利用時間種別をvalueから返す
     * @param value 対象値
     * @return UseTimeType
     */
    public static UseTimeType valueOf(int value) {
        // Codes outside 1 to 7 return null instead of throwing.
        for (UseTimeType type : UseTimeType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // TYPE_4 prints as "4".
        return String.valueOf(value);
    }

}
