/*
 * Stores and reads two timestamps in the "postme_pref" shared preferences: when the first
 * board-message dialog was last shown and when a board message was last posted. Each save writes
 * the current time in milliseconds, and each getter returns null when the key holds 0, which is
 * also what a never-written key yields.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class DatePreferences {

    /**
     * Kept for the object's lifetime and used on every call to open the preferences file.
     */
    private Context context;

    public DatePreferences(Context context){
        this.context = context;
    }

    private static final String PREF_NAME = "postme_pref";
    private static final String PREFERENCES_KEY_LAST_DISPLAY_FIRST_BOARD_MESSAGE_DIALOG = "PREFERENCES_KEY_LAST_DISPLAY_FIRST_BOARD_MESSAGE_DIALOG";

    public Date getLastBoardMessageDialogDate(){
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Long dateTimeInMillis = sp.getLong(PREFERENCES_KEY_LAST_DISPLAY_FIRST_BOARD_MESSAGE_DIALOG, 0);
        return dateTimeInMillis == 0L ? null : new Date(dateTimeInMillis);
    }

    private static final String PREFERENCES_KEY_LAST_POST_BOARD_MESSAGE_DATE = "last_post_doard_message_date";

    public Date getLastPostBoardMessageDate(){
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Long dateTimeInMillis = sp.getLong(PREFERENCES_KEY_LAST_POST_BOARD_MESSAGE_DATE, 0);

        return dateTimeInMillis == 0L ? null : new Date(dateTimeInMillis);
    }

    public void saveBoardMessageDialogDate(){
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // apply returns at once and writes to disk in the background.
        editor.putLong(PREFERENCES_KEY_LAST_DISPLAY_FIRST_BOARD_MESSAGE_DIALOG, new Date().getTime());
        editor.apply();
    }

    public void savePostBoardMessageDate(){
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(PREFERENCES_KEY_LAST_POST_BOARD_MESSAGE_DATE, new Date().getTime());
        // commit writes synchronously on the calling thread, unlike the apply used for the dialog
        // date.
        editor.commit();
    }
}
