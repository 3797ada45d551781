/*
 * Lists five wait states for a phone call, each tied to an int code from 0 to 4, and converts a
 * code back into its state.
 */
package app.model3;

public enum CallPhoneWaitStatus {
    CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW(0),

    CALL_PHONE_WAIT_CALLING_PARTNER_KNOW(1),

    CALL_PHONE_WAIT_SUCCESS(2),

    CALL_PHONE_WAIT_FAILED_RING_OFF(3),

    CALL_PHONE_WAIT_FAILED_TIME_OUT(4);

    /**
     * The code returned by getValue and matched by getStatusFromInt; decoding is exact only while
     * every constant keeps a distinct code.
     */
    private final int value;

    CallPhoneWaitStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Compares value with each constant's code in declaration order. When nothing matches, the
     * preset CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW is kept, so 7 or -1 decode to the same
     * state as 0.
     */
    public static CallPhoneWaitStatus getStatusFromInt(int value) {

        CallPhoneWaitStatus result = CallPhoneWaitStatus.CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW;

        if (CallPhoneWaitStatus.CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW.getValue() == value) {
            result = CallPhoneWaitStatus.CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW;
        } else if (CallPhoneWaitStatus.CALL_PHONE_WAIT_CALLING_PARTNER_KNOW.getValue() == value) {
            result = CallPhoneWaitStatus.CALL_PHONE_WAIT_CALLING_PARTNER_KNOW;
        } else if (CallPhoneWaitStatus.CALL_PHONE_WAIT_SUCCESS.getValue() == value) {
            result = CallPhoneWaitStatus.CALL_PHONE_WAIT_SUCCESS;
        } else if (CallPhoneWaitStatus.CALL_PHONE_WAIT_FAILED_RING_OFF.getValue() == value) {
            result = CallPhoneWaitStatus.CALL_PHONE_WAIT_FAILED_RING_OFF;
        } else if (CallPhoneWaitStatus.CALL_PHONE_WAIT_FAILED_TIME_OUT.getValue() == value) {
            result = CallPhoneWaitStatus.CALL_PHONE_WAIT_FAILED_TIME_OUT;
        }
        return result;
    }
}
