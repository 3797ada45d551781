/*
 * Decides from a private preference flag whether the mission screen should be shown.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.garlero.util.app.CustomApplication;

public class UserData {
    public static boolean shouldShowMissionScreen(){
        Context context = CustomApplication.appContext;
        SharedPreferences pref = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        boolean bool = pref.getBoolean("PREFERENCES_KEY_IS_OPENED_MISSION_ACTIVITY", false);
        // The screen shows until the stored flag is true, and always in test mode; a missing key
        // counts as not yet opened.
        return CustomApplication.isTestMode || !bool;
    }
}
