/*
 * Maps the seventeen charm-point choices to integer codes 1 through 17 and display labels read
 * from app string resources. Callers fill a picker from getLabels and convert a stored code back
 * with valueOf(int). Both walk values() in declaration order, so a picker's selected index i
 * corresponds to code i + 1. toString yields the code, not the constant name, so string
 * concatenation writes the stored number.
 */
package app.model.gender;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * チャームポイント種別
 */
public enum CharmPointType implements LabeledOption {
    /**
     * Each label is resolved once, when the enum class is first initialised, so
     * CustomApplication.appContext must already be set by then. A later locale change does not
     * update the label.
     */
    TYPE_1(1, CustomApplication.appContext.getString(R.string.charm_point_type_1)),
    TYPE_2(2, CustomApplication.appContext.getString(R.string.charm_point_type_2)),
    TYPE_3(3, CustomApplication.appContext.getString(R.string.charm_point_type_3)),
    TYPE_4(4, CustomApplication.appContext.getString(R.string.charm_point_type_4)),
    TYPE_5(5, CustomApplication.appContext.getString(R.string.charm_point_type_5)),
    TYPE_6(6, CustomApplication.appContext.getString(R.string.charm_point_type_6)),
    TYPE_7(7, CustomApplication.appContext.getString(R.string.charm_point_type_7)),
    TYPE_8(8, CustomApplication.appContext.getString(R.string.charm_point_type_8)),
    TYPE_9(9, CustomApplication.appContext.getString(R.string.charm_point_type_9)),
    TYPE_10(10, CustomApplication.appContext.getString(R.string.charm_point_type_10)),
    TYPE_11(11, CustomApplication.appContext.getString(R.string.charm_point_type_11)),
    TYPE_12(12, CustomApplication.appContext.getString(R.string.charm_point_type_12)),
    TYPE_13(13, CustomApplication.appContext.getString(R.string.charm_point_type_13)),
    TYPE_14(14, CustomApplication.appContext.getString(R.string.charm_point_type_14)),
    TYPE_15(15, CustomApplication.appContext.getString(R.string.charm_point_type_15)),
    TYPE_16(16, CustomApplication.appContext.getString(R.string.charm_point_type_16)),
    TYPE_17(17, CustomApplication.appContext.getString(R.string.charm_point_type_17));


    /**
     * Code stored and compared by valueOf(int); the declared values run 1 to 17 without gaps or
     * duplicates.
     */
    private final int value;
    private final String label;

    CharmPointType(int value, String label) {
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
        // Array position follows declaration order, so ret[0] holds TYPE_1's label and ret[16]
        // TYPE_17's; a new array is built on every call.
        CharmPointType[] types = CharmPointType.values();
        String[] ret = new String[CharmPointType.values().length];
        for (int i = 0; i < types.length; i++) {
            ret[i] = types[i].getLabel();
        }
        return ret;
    }

    /**
     * チャームポイント種別をvalueから返す
     * @param value 対象値
     * @return CharmPointType
     */
    public static CharmPointType valueOf(int value) {
        // Linear scan over the constants, overloading the name-based Enum.valueOf(String), which
        // still exists. An unmatched code such as 0 or 18 returns null, so callers must check
        // before use.
        for (CharmPointType type : CharmPointType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // For TYPE_3 this gives "3", which differs from name(), "TYPE_3".
        return String.valueOf(value);
    }

}
