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
 * SentMessageUserDao class
 */
public final class SentMessageUserDao {
    private SQLiteDatabase database;
    private static AppDatabaseHelper helper;

    /**
     * Constructor
     *
     * @param context Context
     */
    public SentMessageUserDao(Context context) {
        // The static helper is replaced by each new instance and shared by all instances.
        helper = AppDatabaseHelper.getInstance(context);
        database = helper != null ? helper.getWritableDatabase() : null;
    }

    /**
     * Clears sent message users table
     */
    public void clearSentMessageUsers() {
        if (database != null) {
            database.beginTransaction();
        }

        try {
            if (database != null) {
                database.execSQL("DELETE FROM sent_message_users");
            }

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
     * SentMessageUserDao Companion class
     * Class that allows to get SentMessageUserDao functionality without creating instance of SentMessageUserDao class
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
         * Inserts sent message user in sent message users table
         *
         * @param partnerId User id
         * @return Row identifier
         */
        public long insertSentMessageUser(SQLiteDatabase database, long partnerId) {
            long sentWinkUsersRowId = -1;
            try {
                if (database != null) {
                    ContentValues values = buildValues(partnerId);
                    // replace() keeps a single row per partner when partner_id is unique, so
                    // repeated sends do not add duplicates.
                    sentWinkUsersRowId = database.replace("sent_message_users", null, values);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return sentWinkUsersRowId;
        }

        /**
         * Saves mail message in sent message users table
         * (only if it is sent by logged in user and whose type is MESSAGE, GREETING_MAIL or STAMP)
         *
         * @param messageEntity Mail message object
         * @return Row identifier
         */
        public long saveMessageUser(SQLiteDatabase database, MailMessage messageEntity) {
            // 0 is returned when nothing is saved on purpose, unlike -1, which
            // insertSentMessageUser returns on failure or a null database.
            long sentMessageUsersRowId = 0;

            UserProfile user = UserSession.getUser();
            Long mySelfId = user != null ? user.id : null;
            // Only messages whose sender equals the logged-in user are recorded; with no logged-in
            // user, only messages with a null senderId pass this check.
            if (!Objects.equals(messageEntity.fromId, mySelfId)) {
                return sentMessageUsersRowId;
            }

            // The null check comes first because messageType is compared as a boxed value;
            // unboxing null would throw.
            boolean isInviteMessage = messageEntity.type != null &&
                    messageEntity.type == MessageType.MESSAGE.getValue();

            boolean isGreetingsMessage = messageEntity.type != null &&
                    messageEntity.type == MessageType.GREETING_MAIL.getValue();

            boolean isStampMessage = messageEntity.type != null &&
                    messageEntity.type == MessageType.STAMP.getValue();

            // Only MESSAGE, GREETING_MAIL and STAMP types are recorded here; winks are recorded in
            // a separate table.
            if (isInviteMessage || isGreetingsMessage || isStampMessage) {
                sentMessageUsersRowId = insertSentMessageUser(database, messageEntity.getPartnerId());
            }
            return sentMessageUsersRowId;
        }
    }

    public static final Companion companion = new Companion();
}
