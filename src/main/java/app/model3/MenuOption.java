/*
 * Defines 21 menu entries, each with a numeric id from 0 to 20 and a display label, and lets
 * callers look up an entry by id. Each label is read from string resources through the static
 * application context when the enum class is first initialized. That context must therefore be set
 * before any MenuOption is first used, because getString on a null context fails inside the enum's
 * static initializer. The labels stay fixed at the text read at that moment.
 */
package app.model3;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

public enum MenuOption {
    FOOT_PRINT(0, CustomApplication.appContext.getString(R.string.option_footprint)),
    AGE_VERIFICATION(1, CustomApplication.appContext.getString(R.string.option_age_verification)),
    FRIEND_INVITATION(2, CustomApplication.appContext.getString(R.string.option_friend_invitation)),
    MISSION(3, CustomApplication.appContext.getString(R.string.option_mission)),
    TUTORIAL(4, CustomApplication.appContext.getString(R.string.option_tutorial)),
    MY_PAGE(5, CustomApplication.appContext.getString(R.string.option_my_page)),
    MY_BOARD_HISTORY(6, CustomApplication.appContext.getString(R.string.option_my_board_history)),
    GREETING_MAIL(7, CustomApplication.appContext.getString(R.string.option_greeting_mail)),
    BLOCK_USER(8, CustomApplication.appContext.getString(R.string.option_block_user)),
    CREATE_TEMPLATE(9, CustomApplication.appContext.getString(R.string.option_create_template)),
    NEWS(10, CustomApplication.appContext.getString(R.string.option_information)),
    GUIDE(11, CustomApplication.appContext.getString(R.string.option_service_guide)),
    PRICE(12, CustomApplication.appContext.getString(R.string.option_price_description)),
    BANNED_ITEM(13, CustomApplication.appContext.getString(R.string.option_banned_item)),
    INQUIRY(14, CustomApplication.appContext.getString(R.string.option_inquiry)),
    CURRENT_VERSION(15, CustomApplication.appContext.getString(R.string.option_current_version)),
    TERMS_OF_SERVICE(16, CustomApplication.appContext.getString(R.string.option_agreement)),
    PRIVACY_POLICY(17, CustomApplication.appContext.getString(R.string.option_privacy_policy)),
    LICENSE(18, CustomApplication.appContext.getString(R.string.option_license)),
    LEAVE(19, CustomApplication.appContext.getString(R.string.option_leave)),
    FAVORITE_LIST(20, CustomApplication.appContext.getString(R.string.option_favorite_list)),


    /**
     * This semicolon ends the constant list, so that the fields and methods below can follow.
     */
    ;
    /**
     * The lookup key for valueOf(int). If two entries ever shared an id, the scan would return the
     * first one declared.
     */
    private int id;
    private String label;

    MenuOption(int id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * Overloads the built-in valueOf(String) with a linear scan over values(). It returns null
     * instead of throwing when no entry has the id, for example 21 or -1, so callers must check
     * the result for null.
     */
    public static MenuOption valueOf(int id) {
        for (MenuOption each : MenuOption.values()) {
            if (each.id == id) return each;
        }
        return null;
    }

    public String getLabel() {
        return this.label;
    }
}
