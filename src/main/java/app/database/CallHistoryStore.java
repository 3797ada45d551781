/*
 * Stores call-history rows keyed by partner id in the call_histories table. An instance takes a
 * writable database from the shared AppDatabaseHelper when it is built and uses it in clear, which
 * empties the table inside a transaction. The companion's insert instead works on a database
 * handed in by the caller. If the helper is null, the database stays null and each step becomes a
 * no-op.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.util2.Logger;
import helper.AppDatabaseHelper;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CallHistoryStore {
    /**
     * Static, so each new store replaces the helper recorded by any earlier one.
     */
    private static AppDatabaseHelper helper;
    public static final CallHistoryStoreCompanion companion = new CallHistoryStoreCompanion(null);
    private SQLiteDatabase database;

    public CallHistoryStore(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(context);
        helper = dbHelper;
        // Null when getInstance returns null; every method below checks for this.
        this.database = dbHelper != null ? dbHelper.getWritableDatabase() : null;
    }

    /**
     * Deletes every row of call_histories in one transaction. If the delete throws, the error is
     * logged and setTransactionSuccessful is skipped, so the closing endTransaction rolls the
     * delete back.
     */
    public final void clear() {
        SQLiteDatabase beginDb = this.database;
        if (beginDb != null) {
            beginDb.beginTransaction();
        }
        try {
            try {
                SQLiteDatabase deleteDb = this.database;
                if (deleteDb != null) {
                    deleteDb.execSQL("DELETE FROM call_histories");
                }
                SQLiteDatabase commitDb = this.database;
                if (commitDb != null) {
                    commitDb.setTransactionSuccessful();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        } catch (Throwable error) {
            SQLiteDatabase failedDb = this.database;
            if (failedDb != null) {
                failedDb.endTransaction();
            }
            throw error;
        }
        SQLiteDatabase endDb = this.database;
        if (endDb != null) {
            endDb.endTransaction();
        }
    }

    public static final class CallHistoryStoreCompanion {
        private CallHistoryStoreCompanion() {
        }

        public CallHistoryStoreCompanion(DefaultConstructorMarker marker) {
            this();
        }

        private final ContentValues createValues(long partnerId) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("partner_id", Long.valueOf(partnerId));
            return contentValues;
        }

        /**
         * Writes one row with replace, so a row that conflicts on a constraint is replaced rather
         * than rejected. Returns the new row id, or -1 when the database is null, replace reports
         * failure, or an exception is logged.
         */
        public final long insert(SQLiteDatabase writableDatabase, long partnerId) {
            long rowId = -1;
            if (writableDatabase != null) {
                try {
                    rowId = writableDatabase.replace("call_histories", null, createValues(partnerId));
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            return rowId;
        }
    }
}
