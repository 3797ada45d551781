/*
 * Builds one SQLite helper per process. getInstance creates it lazily and hands it out,
 * SQLiteOpenHelper runs onCreate to lay out the tables when the database file is new, and
 * onUpgrade runs only when DATABASE_VERSION rises above the version stored in the file.
 */
package helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database. The tables hold the columns that app.database reads and writes;
 * the child tables of a message are keyed by message_id and carry no "id" column of their own, so
 * "id" in a joined cursor is always messages.id.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "garlero.db";
    /**
     * Stored in the database file; a file already at this version gets neither onCreate nor
     * onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Guarded by the synchronized getInstance, so concurrent first calls still build only one
     * helper.
     */
    private static AppDatabaseHelper instance;

    public static synchronized AppDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the long-lived helper
            // never holds an activity.
            instance = new AppDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private AppDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, partner_id INTEGER, from_id INTEGER, to_id INTEGER, type INTEGER, message TEXT, un_read INTEGER, is_deleted INTEGER, created TEXT)");
        // Keyed by partner, so this table holds a single latest-message row per partner.
        db.execSQL("CREATE TABLE latest_messages (partner_id INTEGER PRIMARY KEY, message_id INTEGER, from_id INTEGER, to_id INTEGER, type INTEGER, message TEXT, un_read INTEGER, modified TEXT)");
        // modified is the column FavoriteUser.load sorts on to give the order users were added.
        db.execSQL("CREATE TABLE favorite_users (user_id INTEGER PRIMARY KEY, modified TEXT)");
        db.execSQL("CREATE TABLE mail_folders (id INTEGER PRIMARY KEY, name TEXT, sort_num INTEGER)");
        // Keyed by partner, so each partner belongs to at most one folder.
        db.execSQL("CREATE TABLE mail_folder_users (partner_id INTEGER PRIMARY KEY, mail_folder_id INTEGER)");
        db.execSQL("CREATE TABLE latest_sent_stamp_data (stamp_id INTEGER PRIMARY KEY, sent_date TEXT)");
        db.execSQL("CREATE TABLE stamp_message_data (message_id INTEGER PRIMARY KEY, stamp_id INTEGER)");
        db.execSQL("CREATE TABLE present_message_data (message_id INTEGER PRIMARY KEY, present_id INTEGER, present_name TEXT)");
        db.execSQL("CREATE TABLE media_messages (message_id INTEGER PRIMARY KEY, media_id INTEGER, partner_id INTEGER, media_type INTEGER, seconds INTEGER, width INTEGER, height INTEGER, url TEXT, thumb_url TEXT, has_view_right INTEGER, view_right_expiration_date TEXT, view_expiration_date TEXT)");
        // This table and the ones below it that have only a partner_id act as sets of partner ids,
        // each partner appearing at most once.
        db.execSQL("CREATE TABLE sent_message_users (partner_id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE sent_wink_users (partner_id INTEGER PRIMARY KEY)");
        // One count per partner.
        db.execSQL("CREATE TABLE message_counts (partner_id INTEGER PRIMARY KEY, count INTEGER)");
        db.execSQL("CREATE TABLE call_histories (partner_id INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
