/*
 * Two-value gender option, with MALE coded 1 and FEMALE coded 2, whose label is chosen by
 * comparing the constant rather than stored in a field. getLabels and valueOf(int) walk values()
 * in declaration order, so picker index 0 is MALE and index 1 is FEMALE. ProfileItem compares a
 * profile's gender with MALE to pick labels and visibility.
 */
package app.model.gender;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * 性別種別
 */
public enum Gender implements LabeledOption {
    MALE(1),
    FEMALE(2);

    private int value;

    Gender(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * The label is looked up on each call, so it follows the current locale of appContext.
     */
    @Override
    public String getLabel() {
        if (this.equals(MALE)) {
            return CustomApplication.appContext.getString(R.string.common_gender_male);
        } else if (this.equals(FEMALE)) {
            return CustomApplication.appContext.getString(R.string.common_gender_female);
        }
        return null;
    }

    /**
     * 選択肢ラベルの配列を返却する
     * @return String[]
     */
    public static String[] getLabels() {
        Gender[] genders = Gender.values();
        String[] ret = new String[Gender.values().length];
        for (int i = 0; i < genders.length; i++) {
            ret[i] = genders[i].getLabel();
        }
        return ret;
    }

    /**
     * 性別種別をvalueから返す
     * @param value 対象値
     * @return Gender
     */
    public static Gender valueOf(int value) {
        // Unknown codes such as 0 or 3 return null.
        for (Gender gender : Gender.values()) {
            if (gender.getValue() == value) {
                return gender;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Returns "1" or "2", not the constant name.
        return String.valueOf(value);
    }
}
