/*
 * Account status codes: ALIVE is 1 and LEAVE is 2. valueOf(int) scans both constants and returns
 * null for any other code.
 */
package app.model.gender;

/**
 * ステータス種別
 */
public enum UserStatus {
    ALIVE(1),
    LEAVE(2);

    private int value;

    UserStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * ステータス種別をvalueから返す
     * @param value 対象値
     * @return UserStatus
     */
    public static UserStatus valueOf(int value) {
        for (UserStatus status : UserStatus.values()) {
            if (status.getValue() == value) {
                return status;
            }
        }
        return null;
    }

}
