package status;

/** Account/app state the server info's "status" reports; any other value is a normal start. */
public enum AccountStatus {
    MAINTENANCE(1),
    OUTDATED_CLIENT(2);

    private final int value;

    AccountStatus(int value) {
        this.value = value;
    }

    /** The status with this value, or null for a normal one. */
    public static AccountStatus valueOf(int value) {
        // 0 and any value with no constant give null, meaning a normal start.
        for (AccountStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
