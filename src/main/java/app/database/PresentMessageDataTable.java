package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.present2.MessageContent;

import app.util2.Logger;

/**
 * PresentMessageDataTable class
 * Stores present message data
 */
public final class PresentMessageDataTable {

    /**
     * PresentMessageDataTable Companion class
     *
     * @see PresentMessageDataTable
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * Builds content values with key-value(s) pairs
         *
         * @param presentMessageData Present message data
         * @return Content values
         */
        private ContentValues buildValues(MessageContent presentMessageData) {
            ContentValues values = new ContentValues();
            values.put("message_id", presentMessageData.getMessageId());
            values.put("present_id", presentMessageData.getPresentId());
            values.put("present_name", presentMessageData.getPresentName());
            return values;
        }

        /**
         * Reads present message data from given cursor
         *
         * @param cursor Cursor object
         * @return Present message data
         */
        public MessageContent readPresentMessageData(Cursor cursor) {
            // Any read failure, including a null cursor or a missing column, is logged and yields
            // null instead of propagating.
            try {
                int idColumnIndex = cursor.getColumnIndex("id");
                long id = cursor.getLong(idColumnIndex);

                int presentIdColumnIndex = cursor.getColumnIndex("present_id");
                long presentId = cursor.getLong(presentIdColumnIndex);

                int presentNameColumnIndex = cursor.getColumnIndex("present_name");
                String presentName = cursor.getString(presentNameColumnIndex);

                // A row is turned into an object only when both identifiers are positive;
                // otherwise null is returned, so callers must handle null.
                if (id > 0 && presentId > 0) {
                    return new MessageContent(id, presentId, presentName);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        /**
         * Clears present message data table
         *
         * @param db Database
         */
        public void clearPresentMessageData(SQLiteDatabase db) {
            if (db != null) {
                // No transaction is opened here; the caller decides whether this delete is grouped
                // with other writes.
                db.execSQL("DELETE FROM present_message_data;");
            }
        }

        /**
         * Inserts present message data in database
         *
         * @param db                 Database
         * @param presentMessageData Present message data
         * @return Row identifier
         */
        public long savePresentMessageData(SQLiteDatabase db, MessageContent presentMessageData) {
            long rowId = -1;

            try {
                // Values are built before the null check, so a null presentMessageData throws here
                // and is logged, returning -1.
                ContentValues values = buildValues(presentMessageData);
                if (db != null) {
                    // replace() makes saving the same message again overwrite the earlier row when
                    // a unique key conflicts.
                    rowId = db.replace("present_message_data", null, values);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return rowId;
        }

    }

    /**
     * Companion object for PresentMessageDataTable class
     *
     * @see PresentMessageDataTable
     */
    public static final Companion companion = new Companion();
}
