package messaging;

/**
 * Type of a chat message; the value is the message's "type" in the API and the messages table.
 * toString gives the value, so a constant can be passed as an SQL argument.
 */
public enum MessageType {
    MESSAGE(1),
    STAMP(2),
    WINK(3),
    PRESENT(4),
    GREETING_MAIL(5),
    CALL_START(6),
    CALL_REQUEST(7),
    VIDEO_CALL_REQUEST(8),
    MEDIA_IMAGE(9),
    MEDIA_MOVIE(10),
    MEDIA_SOUND(11),
    /**
     * Values jump from 11 to 21. Lookups go by value, so the gap does no harm, but a new constant
     * must use a value no other constant has.
     */
    SUB_IMAGE_APPROVED(21),
    SUB_IMAGE_UNAPPROVED(22),
    SUB_MOVIE_APPROVED(23),
    SUB_MOVIE_UNAPPROVED(24),
    PROFILE_IMAGE_APPROVED(25),
    PROFILE_IMAGE_UNAPPROVED(26),
    GREETING_MAIL_IS_APPROVAL(27),
    GREETING_MAIL_IS_UNAPPROVAL(28),
    AGE_VERIFY_APPROVED(29),
    AGE_VERIFY_UNAPPROVED(30);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Changing this changes every SQL argument and every string built from a constant.
        return String.valueOf(value);
    }

    /** The type with this value, or null for a value no type has. */
    public static MessageType valueOf(Integer value) {
        if (value == null) {
            return null;
        }
        for (MessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * A null or unknown value gives false.
     */
    public static boolean isMediaMessageType(Integer value) {
        MessageType type = valueOf(value);
        return type == MEDIA_IMAGE || type == MEDIA_MOVIE || type == MEDIA_SOUND;
    }

    public static boolean isStampMessageType(Integer value) {
        return valueOf(value) == STAMP;
    }
}
