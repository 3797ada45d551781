package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import mail.MailMessage;

import messaging.MessageType;

import app.model.UserSession;

import app.model2.UserProfile;

import helper.AppDatabaseHelper;

import app.util2.Logger;

import java.util.Objects;

/**
 * SentWinkUserDao class
 * Class that allows to store entities about users with whom logged in user send winks
 */
public final class SentWinkUserDao {
    private SQLiteDatabase database;
    private static AppDatabaseHelper helper;

    /**
     * Constructor
     *
     * @param context Context
     */
    public SentWinkUserDao(Context context) {
        helper = AppDatabaseHelper.getInstance(context);
        database = helper != null ? helper.getWritableDatabase() : null;
    }

    /**
     * Clears sent wink users table
     */
    public void clearSentWinkUsers() {
        if (database != null) {
            database.beginTransaction();
        }

        try {
            if (database != null) {
                database.execSQL("DELETE FROM sent_wink_users");
            }

            // If the delete throws, this is skipped and endTransaction rolls the delete back.
            if (database != null) {
                database.setTransactionSuccessful();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
    }

    /**
     * SentWinkUserDao Companion class
     * Class that allows to get SentWinkUserDao functionality without creating instance of SentWinkUserDao class
     */
    public static final class Companion {

        private Companion() {

        }

        /**
         * Builds content values with key-value(s) pairs
         *
         * @param partnerId User id
         * @return Content values
         */
        private ContentValues buildValues(long partnerId) {
            ContentValues values = new ContentValues();
            values.put("partner_id", partnerId);
            return values;
        }

        /**
         * Inserts sent wink user in sent wink users table
         *
         * @param partnerId User id
         * @return Row identifier
         */
        public long insertSentWinkUser(SQLiteDatabase database, long partnerId) {
            long sentWinkUsersRowId = -1;
            try {
                if (database != null) {
                    ContentValues values = buildValues(partnerId);
                    // replace() overwrites an existing row for the partner when partner_id is
                    // unique instead of failing.
                    sentWinkUsersRowId = database.replace("sent_wink_users", null, values);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return sentWinkUsersRowId;
        }

        /**
         * Saves mail message in sent wink users table
         * (only if it is sent by logged in user and whose type is WINK)
         *
         * @param messageEntity Mail message object
         * @return Row identifier
         */
        public long saveWinkUser(SQLiteDatabase database, MailMessage messageEntity) {
            long sentWinkUsersRowId = 0;
            UserProfile user = UserSession.getUser();
            Long mySelfId = user != null ? user.id : null;
            // Messages not sent by the logged-in user are ignored and 0 is returned, which is
            // distinct from the -1 returned on failure.
            if (!Objects.equals(messageEntity.fromId, mySelfId)) {
                return sentWinkUsersRowId;
            }

            // The null check guards the comparison on the boxed messageType.
            boolean isWinkMessage = messageEntity.type != null &&
                    messageEntity.type == MessageType.WINK.getValue();

            // Only WINK messages are recorded; other types return 0 without touching the database.
            if (isWinkMessage) {
                long partnerId = messageEntity.getPartnerId();
                sentWinkUsersRowId = insertSentWinkUser(database, partnerId);
            }
            return sentWinkUsersRowId;
        }
    }

    public static final Companion companion = new Companion();
}
