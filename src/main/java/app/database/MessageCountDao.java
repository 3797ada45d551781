package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import helper.AppDatabaseHelper;

import app.util2.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MessageCountDao class
 */
public final class MessageCountDao {
    private SQLiteDatabase database;
    private static AppDatabaseHelper helper;

    /**
     * Constructor
     *
     * @param context Context
     */
    public MessageCountDao(Context context) {
        // The helper is static, so every new instance overwrites the one shared by all instances
        // of this class.
        helper = AppDatabaseHelper.getInstance(context);
        database = helper != null ? helper.getWritableDatabase() : null;
    }

    /**
     * Clear message counts in database
     */
    public void clearMessageCounts() {
        // Every step checks database again because it stays null when the helper could not be
        // obtained; the delete then becomes a no-op.
        if (database != null) {
            database.beginTransaction();
        }

        try {
            if (database != null) {
                database.execSQL("DELETE FROM message_counts");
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
     * MessageCountDao Companion class
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * Builds content values with key-value(s) pairs
         *
         * @param partnerId Partner id
         * @param count     Message count
         * @return Content values
         */
        private ContentValues buildCountValues(long partnerId, int count) {
            ContentValues values = new ContentValues();
            values.put("partner_id", partnerId);
            values.put("count", count);
            return values;
        }

        /**
         * Reads message count from database
         *
         * @param database  Database
         * @param partnerId Partner id
         * @return Message count
         */
        private int queryCount(SQLiteDatabase database, long partnerId) {
            Cursor cursor = null;
            if (database != null) {
                String query = buildCountQuery(partnerId);
                cursor = database.rawQuery(query, new String[]{});
            }

            return readCount(cursor);
        }

        /**
         * Builds count query with needed partner id
         *
         * @param partnerId Partner id
         * @return Needed query for message counts
         */
        private String buildCountQuery(long partnerId) {
            StringBuilder subQuery = new StringBuilder();
            subQuery.append(" WHERE ");
            // partnerId is a long, so it is appended directly and no quoting or bind argument is
            // needed; the query returns at most the row for that partner.
            subQuery.append("partner_id").append(" = ").append(partnerId);

            StringBuilder query = new StringBuilder();
            query.append("SELECT ").append("count");
            query.append(" FROM ").append("message_counts");
            query.append(subQuery);

            return query.toString();
        }

        /**
         * Reads count from database via cursor
         *
         * @param cursor Cursor
         * @return Message count
         */
        private int readCount(Cursor cursor) {
            // try-with-resources closes the cursor even when reading fails; a null cursor is
            // allowed and simply skipped on close.
            try (cursor) {
                // -1 marks "no row found" and is the value incrementCount checks for; a stored
                // count can never be told apart from it if -1 were ever saved.
                int count = -1;
                if (cursor != null && cursor.moveToNext()) {
                    int messageCountCursorIndex = cursor.getColumnIndex("count");
                    count = cursor.getInt(messageCountCursorIndex);
                }
                return count;
            }
        }

        /**
         * Returns the number of messages per partner
         *
         * @param database Database
         * @return Map of partner id and its message count
         */
        public Map<Long, Integer> getAllCounts(SQLiteDatabase database) {
            // LinkedHashMap keeps partners in the order the grouped query returned them.
            Map<Long, Integer> mailboxCountsMap = new LinkedHashMap<>();

            StringBuilder queryBuilder = new StringBuilder();
            // Counts every row of the messages table per partner_id, not the stored message_counts
            // values, so the result can differ from what saveCount wrote.
            queryBuilder.append("SELECT ").append(" ")
                    .append("partner_id").append(", ")
                    .append("COUNT(").append("id").append(") AS ")
                    .append("all_messages_count").append(" ")
                    .append("FROM").append(" ").append("messages").append(" ")
                    .append("GROUP BY").append(" ").append("partner_id").append(";");
            String query = queryBuilder.toString();

            Cursor cursor = null;
            if (database != null) {
                cursor = database.rawQuery(query, new String[]{});
            }

            // A null database gives a null cursor and therefore an empty map rather than an
            // exception.
            while (cursor != null && cursor.moveToNext()) {
                int partnerIdCursorIndex = cursor.getColumnIndex("partner_id");
                long partnerId = cursor.getLong(partnerIdCursorIndex);

                int allMessagesCountCursorIndex = cursor.getColumnIndex("all_messages_count");
                int allMessagesCount = cursor.getInt(allMessagesCountCursorIndex);

                mailboxCountsMap.put(partnerId, allMessagesCount);
            }

            // The cursor is closed only on the normal path; an exception while reading rows leaves
            // it open.
            if (cursor != null) {
                cursor.close();
            }
            return mailboxCountsMap;
        }

        /**
         * Increments message count with given partner id;
         * creates entity with new partner id if it doesn't exist in message count table
         *
         * @param database  Database
         * @param partnerId Partner id
         * @return Row identifier of added message count entity
         */
        public long incrementCount(SQLiteDatabase database, long partnerId) {
            long messageCountsRowId = -1;
            try {
                int messageCount = queryCount(database, partnerId);
                if (database != null) {
                    // A negative result from queryCount means no row exists for this partner (or
                    // the database is null), so the count restarts at 1; otherwise the stored
                    // value is raised by one, e.g. 4 becomes 5.
                    messageCount = messageCount < 0 ? 1 : ++messageCount;
                    ContentValues values = buildCountValues(partnerId, messageCount);
                    // replace() deletes any conflicting row and inserts a new one, so an existing
                    // partner row is overwritten rather than duplicated; this depends on a
                    // uniqueness constraint on partner_id in message_counts.
                    messageCountsRowId = database.replace("message_counts", null, values);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return messageCountsRowId;
        }

        /**
         * Saves current message counts in the message counts table
         *
         * @param database  Database
         * @param partnerId Partner id
         * @param count     Message count
         * @return Row identifier of added message count entity
         */
        public long saveCount(SQLiteDatabase database, long partnerId, int count) {
            long messageCountsRowId = -1;
            try {
                if (database != null) {
                    ContentValues values = buildCountValues(partnerId, count);
                    // replace() overwrites any row that conflicts on a unique key, so the given
                    // count becomes the stored value; -1 is returned on failure or a null
                    // database.
                    messageCountsRowId = database.replace("message_counts", null, values);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return messageCountsRowId;
        }
    }

    public static final Companion companion = new Companion();
}
