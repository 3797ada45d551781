/*
 * Maps the two call kinds, voice (code 1) and video (code 2), to int codes and back.
 */
package app.model3;

public enum CallPhoneType {
    CALL_PHONE_TYPE_VOICE(1),
    CALL_PHONE_TYPE_VIDEO(2);

    private final int value;

    CallPhoneType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Starts from voice and replaces it only when the code is 2, so 0, 3 or any other unknown code
     * decodes as a voice call.
     */
    public static CallPhoneType getStatusFromInt(int value) {

        CallPhoneType result = CallPhoneType.CALL_PHONE_TYPE_VOICE;

        if (CallPhoneType.CALL_PHONE_TYPE_VOICE.getValue() == value) {
            result = CallPhoneType.CALL_PHONE_TYPE_VOICE;
        } else if (CallPhoneType.CALL_PHONE_TYPE_VIDEO.getValue() == value) {
            result = CallPhoneType.CALL_PHONE_TYPE_VIDEO;
        }
        return result;
    }

    public boolean isVoiceCall() {
        return this == CALL_PHONE_TYPE_VOICE;
    }
}
