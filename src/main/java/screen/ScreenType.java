package screen;

/**
 * Screen ids: what a screen reports as its target type, and what news items name as the screen
 * they are shown on (ANYWHERE: on every screen).
 */
public enum ScreenType {
    /**
     * The values are compared with the screen ids news items carry. Existing values must not
     * change, and new ones must be unique.
     */
    NOT_DEFINED(0),
    ANYWHERE(1),
    SEARCH_SEARCH(2),
    SEARCH_BOARD(3),
    MAIL_LIST(4),
    MY_PAGE(5),
    STORE(6),
    USER(7),
    USER_OFFICIAL(8),
    GREETING_MAIL(9),
    CREATE_TEMPLATE(10),
    BLOCK_LIST(11),
    AGE_VERIFICATION(12),
    AGE_VERIFICATION_ITEM(13),
    MISSION(14),
    MISSION_EVENT(15),
    MISSION_DAILY(16),
    MISSION_TOTAL(17),
    PRICE_DESCRIPTION(18),
    LICENSE(19),
    NEW_VERSION(20),
    MAINTENANCE(21);

    private final int value;

    ScreenType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
