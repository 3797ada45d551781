package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import stamp.StampMessage;

import app.util2.Logger;

/**
 * StampMessageDataTable class
 * Stores stamp message data
 */
public final class StampMessageDataTable {

    /**
     * StampMessageDataTable Companion class
     *
     * @see StampMessageDataTable
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * Builds content values with key-value(s) pairs
         *
         * @param stampMessageData Stamp message data
         * @return Content values
         */
        private ContentValues buildValues(StampMessage stampMessageData) {
            ContentValues values = new ContentValues();
            values.put("stamp_id", stampMessageData.getStampId());
            values.put("message_id", stampMessageData.getMessageId());
            return values;
        }

        /**
         * Reads stamp message data from given cursor
         *
         * @param cursor Cursor object
         * @return Stamp message data
         */
        public StampMessage readStampMessageData(Cursor cursor) {
            // A null cursor or missing column is logged and turns into a null result.
            try {
                int idColumnIndex = cursor.getColumnIndex("id");
                long id = cursor.getLong(idColumnIndex);

                int stampIdColumnIndex = cursor.getColumnIndex("stamp_id");
                long stampId = cursor.getLong(stampIdColumnIndex);

                // Rows with a non-positive id or stamp id are treated as absent and yield null.
                if (id > 0 && stampId > 0) {
                    // The constructor takes the stamp id first and the message id second, the
                    // reverse of the column order read above.
                    return new StampMessage(stampId, id);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        /**
         * Clears stamp message data table
         *
         * @param db Database
         */
        public void clearStampMessageData(SQLiteDatabase db) {
            if (db != null) {
                // No transaction is opened here; grouping this delete with other writes is up to
                // the caller.
                db.execSQL("DELETE FROM stamp_message_data;");
            }
        }

        /**
         * Inserts stamp message data in database
         *
         * @param db               Database
         * @param stampMessageData Stamp message data
         * @return Row identifier
         */
        public long saveStampMessageData(SQLiteDatabase db, StampMessage stampMessageData) {
            long rowId = -1;

            try {
                // A null stampMessageData throws inside the try, is logged, and -1 is returned.
                ContentValues values = buildValues(stampMessageData);
                if (db != null) {
                    rowId = db.replace("stamp_message_data", null, values);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return rowId;
        }
    }


    public static final Companion companion = new Companion();
}
