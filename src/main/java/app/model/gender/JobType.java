/*
 * Lists forty-three job choices as integer codes 1 through 43 with display labels from app string
 * resources, for use as a LabeledOption in pickers. getLabels builds the picker array, and
 * valueOf(int) maps a stored code back to a constant. Both iterate values(), which follows
 * declaration order, so array index i pairs with code i + 1 while the codes stay contiguous.
 * toString prints the code, so any string built from a constant carries the number rather than
 * TYPE_n.
 */
package app.model.gender;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * 職種種別
 */
public enum JobType implements LabeledOption {
    /**
     * Labels are read from appContext once, when the class is initialised.
     * CustomApplication.appContext must be set before JobType is first touched.
     */
    TYPE_1(1, CustomApplication.appContext.getString(R.string.job_type_1)),
    TYPE_2(2, CustomApplication.appContext.getString(R.string.job_type_2)),
    TYPE_3(3, CustomApplication.appContext.getString(R.string.job_type_3)),
    TYPE_4(4, CustomApplication.appContext.getString(R.string.job_type_4)),
    TYPE_5(5, CustomApplication.appContext.getString(R.string.job_type_5)),
    TYPE_6(6, CustomApplication.appContext.getString(R.string.job_type_6)),
    TYPE_7(7, CustomApplication.appContext.getString(R.string.job_type_7)),
    TYPE_8(8, CustomApplication.appContext.getString(R.string.job_type_8)),
    TYPE_9(9, CustomApplication.appContext.getString(R.string.job_type_9)),
    TYPE_10(10, CustomApplication.appContext.getString(R.string.job_type_10)),
    TYPE_11(11, CustomApplication.appContext.getString(R.string.job_type_11)),
    TYPE_12(12, CustomApplication.appContext.getString(R.string.job_type_12)),
    TYPE_13(13, CustomApplication.appContext.getString(R.string.job_type_13)),
    TYPE_14(14, CustomApplication.appContext.getString(R.string.job_type_14)),
    TYPE_15(15, CustomApplication.appContext.getString(R.string.job_type_15)),
    TYPE_16(16, CustomApplication.appContext.getString(R.string.job_type_16)),
    TYPE_17(17, CustomApplication.appContext.getString(R.string.job_type_17)),
    TYPE_18(18, CustomApplication.appContext.getString(R.string.job_type_18)),
    TYPE_19(19, CustomApplication.appContext.getString(R.string.job_type_19)),
    TYPE_20(20, CustomApplication.appContext.getString(R.string.job_type_20)),
    TYPE_21(21, CustomApplication.appContext.getString(R.string.job_type_21)),
    TYPE_22(22, CustomApplication.appContext.getString(R.string.job_type_22)),
    TYPE_23(23, CustomApplication.appContext.getString(R.string.job_type_23)),
    TYPE_24(24, CustomApplication.appContext.getString(R.string.job_type_24)),
    TYPE_25(25, CustomApplication.appContext.getString(R.string.job_type_25)),
    TYPE_26(26, CustomApplication.appContext.getString(R.string.job_type_26)),
    TYPE_27(27, CustomApplication.appContext.getString(R.string.job_type_27)),
    TYPE_28(28, CustomApplication.appContext.getString(R.string.job_type_28)),
    TYPE_29(29, CustomApplication.appContext.getString(R.string.job_type_29)),
    TYPE_30(30, CustomApplication.appContext.getString(R.string.job_type_30)),
    TYPE_31(31, CustomApplication.appContext.getString(R.string.job_type_31)),
    TYPE_32(32, CustomApplication.appContext.getString(R.string.job_type_32)),
    TYPE_33(33, CustomApplication.appContext.getString(R.string.job_type_33)),
    TYPE_34(34, CustomApplication.appContext.getString(R.string.job_type_34)),
    TYPE_35(35, CustomApplication.appContext.getString(R.string.job_type_35)),
    TYPE_36(36, CustomApplication.appContext.getString(R.string.job_type_36)),
    TYPE_37(37, CustomApplication.appContext.getString(R.string.job_type_37)),
    TYPE_38(38, CustomApplication.appContext.getString(R.string.job_type_38)),
    TYPE_39(39, CustomApplication.appContext.getString(R.string.job_type_39)),
    TYPE_40(40, CustomApplication.appContext.getString(R.string.job_type_40)),
    TYPE_41(41, CustomApplication.appContext.getString(R.string.job_type_41)),
    TYPE_42(42, CustomApplication.appContext.getString(R.string.job_type_42)),
    /**
     * Appending a job means adding a constant with the next code and a matching string resource;
     * codes that stop being contiguous would break the index i to code i + 1 pairing between
     * getLabels and valueOf(int).
     */
    TYPE_43(43, CustomApplication.appContext.getString(R.string.job_type_43));


    /**
     * Both fields are set only in the constructor and read by the getters; value is the persisted
     * code, and label is the text cached at initialisation.
     */
    private int value;
    private String label;

    /**
     * Codes are passed explicitly instead of using ordinal(), which starts at 0; TYPE_1 has
     * ordinal 0 but code 1.
     */
    JobType(int value, String label) {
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
        // values() returns a fresh copy on each call. The loop copies labels in declaration order,
        // for example ret[42] is TYPE_43's label, and the result length always equals the constant
        // count, 43.
        JobType[] types = JobType.values();
        String[] ret = new String[JobType.values().length];
        for (int i = 0; i < types.length; i++) {
            ret[i] = types[i].getLabel();
        }
        return ret;
    }

    /**
     * 職種種別をvalueから返す
     * @param value 対象値
     * @return JobType
     */
    public static JobType valueOf(int value) {
        // Linear search by code. It overloads Enum.valueOf(String), which looks up by constant
        // name and throws on a miss, while this version returns null, for example for 0 or 44.
        for (JobType type : JobType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // TYPE_12 prints as "12"; use name() when the constant name is needed.
        return String.valueOf(value);
    }

}
