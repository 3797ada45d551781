/*
 * Maps three approval states to the int codes 0, 1 and 2 and back.
 */
package app.model3;

public enum ApprovalStatus {
    UNAPPROVED(0),
    PENDING(1),
    APPROVED(2);
    private final int value;

    ApprovalStatus(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
    /**
     * Checks APPROVED, then PENDING, then UNAPPROVED; any other code, such as -1 or 5, also falls
     * through to UNAPPROVED.
     */
    public static ApprovalStatus getStatusFromInt(int value) {
        if (ApprovalStatus.APPROVED.getValue() == value) {
            return ApprovalStatus.APPROVED;
        }else if(ApprovalStatus.PENDING.getValue() == value){
            return ApprovalStatus.PENDING;
        }else if(ApprovalStatus.UNAPPROVED.getValue() == value) {
            return ApprovalStatus.UNAPPROVED;
        }else{
            return ApprovalStatus.UNAPPROVED;
        }
    }
}
