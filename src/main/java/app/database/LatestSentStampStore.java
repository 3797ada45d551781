/*
 * Records when each stamp was last sent and returns the recently sent ones. insert writes a stamp
 * id with its send time. getLatestStamps gathers every stamp id of the given categories and asks
 * for the newest rows among them. clear empties the table. The database handle is opened once in
 * the constructor and kept, and failures in insert and clear are logged rather than thrown.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.util2.DateUtils;
import app.util2.Logger;
import kotlin.collections.CollectionsKt;
import helper.AppDatabaseHelper;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import stamp.Stamp;
import stamp.StampCategory;

/**
 * Keeps the send times of stamps in latest_sent_stamp_data. Every method tolerates a null
 * database.
 */
public final class LatestSentStampStore {
    /**
     * This field is static and is overwritten by each construction; each instance uses its own
     * database field.
     */
    private static AppDatabaseHelper helper;
    private final Context context;
    private final SQLiteDatabase database;

    public LatestSentStampStore(Context mContext) {
        Intrinsics.checkParameterIsNotNull(mContext, "mContext");
        this.context = mContext;
        AppDatabaseHelper instance = AppDatabaseHelper.getInstance(mContext);
        helper = instance;
        // A null helper leaves database null rather than failing construction.
        this.database = instance != null ? instance.getWritableDatabase() : null;
    }

    public static final class LatestSentStampStoreCompanion {
        private LatestSentStampStoreCompanion() {
        }

        public LatestSentStampStoreCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private final ContentValues createValues(Stamp mStampData, Date mSentDate) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("stamp_id", mStampData.getId());
        // Stored as Tokyo-local fixed-width text, so ORDER BY sent_date sorts by time.
        contentValues.put("sent_date", DateUtils.formatTokyo(mSentDate, "yyyy-MM-dd HH:mm:ss"));
        return contentValues;
    }

    private final List<Stamp> readStamps(Cursor cursor) {
        List arrayList = new ArrayList();
        while (cursor.moveToNext()) {
            long stampId = cursor.getLong(cursor.getColumnIndex("stamp_id"));
            // Only the id is read back, and each Stamp is built from that id alone.
            arrayList.add(new Stamp(stampId));
        }
        cursor.close();
        return arrayList;
    }

    /**
     * Returns at most 8 stamps from the given categories, most recently sent first. Stamps with no
     * row are left out. Returns an empty list when the database is null.
     */
    public final List<Stamp> getLatestStamps(List<StampCategory> stampCategoryList) {
        Intrinsics.checkParameterIsNotNull(stampCategoryList, "stampCategoryList");
        if (this.database != null) {
            ArrayList<Stamp> arrayList = new ArrayList();
            for (StampCategory stampCategory : stampCategoryList) {
                // The stamps of all categories are flattened into one list before their ids are
                // taken.
                CollectionsKt.addAll(arrayList, stampCategory.getStampList());
            }
            // The list is sized to the stamp count, with 10 as the fallback when the size is
            // unknown.
            ArrayList stampIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
            for (Stamp stamp : arrayList) {
                stampIds.add(stamp.getId());
            }
            // Ids are joined with ", ", e.g. ids 3, 7 and 12 give "3, 7, 12" for the IN clause.
            String stampIdList = CollectionsKt.joinToString(CollectionsKt.toList(stampIds), ", ", "", "", -1, "...", null);
            // ORDER BY sent_date DESC with LIMIT 8 keeps the eight newest rows. A stamp that is in
            // two categories appears twice in the IN list but still matches its row only once.
            String sql = "SELECT stamp_id FROM latest_sent_stamp_data WHERE stamp_id IN (" + stampIdList + ") ORDER BY sent_date DESC LIMIT 8";
            // Ids are already inlined into the SQL, so there are no bind arguments.
            Cursor mStampDataListCursor = this.database.rawQuery(sql, new String[0]);
            Intrinsics.checkExpressionValueIsNotNull(mStampDataListCursor, "cursor");
            return readStamps(mStampDataListCursor);
        }
        return CollectionsKt.emptyList();
    }

    public final void clear() {
        try {
            SQLiteDatabase db = this.database;
            if (db != null) {
                // Removes every row of the table.
                db.execSQL("DELETE FROM latest_sent_stamp_data;");
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * replace swaps out a row that conflicts on a unique key instead of failing. Returns -1 on
     * failure or when the database is null.
     */
    public final long insert(Stamp mStampData, Date mSentDate) {
        Intrinsics.checkParameterIsNotNull(mStampData, "mStampData");
        Intrinsics.checkParameterIsNotNull(mSentDate, "mSentDate");
        long rowId = -1;
        try {
            ContentValues values = createValues(mStampData, mSentDate);
            SQLiteDatabase db = this.database;
            if (db != null) {
                rowId = db.replace("latest_sent_stamp_data", null, values);
            }
        } catch (Exception e) {
            Logger.logException(e);
            // An exception from createValues or from replace also ends at -1.
            rowId = -1;
        }
        return rowId;
    }

    static {
        new LatestSentStampStore.LatestSentStampStoreCompanion(null);
    }
}
