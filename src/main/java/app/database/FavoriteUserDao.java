/*
 * Stores the ids of favorite users as rows holding a user_id and a modified time. Reads build a
 * list of ids from a cursor. Writes go straight to the writable database opened once in the
 * constructor. replaceUserIds works out the difference between the stored ids and the given ids
 * and passes it to updateFavorites, which applies both sides in one transaction, so a sync changes
 * everything or nothing.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.util2.DateUtils;
import app.util2.Logger;
import favorite.FavoriteUser;
import helper.AppDatabaseHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import text.StringUtils;

/**
 * Reads and writes the favorite_users table. It assumes the helper and the database are non-null.
 */
public class FavoriteUserDao {
    /**
     * This field is static and is reassigned by every constructor call; after construction only
     * the instance's database field is used.
     */
    private static AppDatabaseHelper helper;
    private SQLiteDatabase database;

    public FavoriteUserDao(Context context) {
        helper = AppDatabaseHelper.getInstance(context);
        this.database = helper.getWritableDatabase();
    }

    private ContentValues createValues(long userId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        // The fixed-width yyyy-MM-dd HH:mm:ss text sorts in time order as a plain string.
        values.put("modified", DateUtils.formatTokyo(new Date(), "yyyy-MM-dd HH:mm:ss"));
        return values;
    }

    private ArrayList<Long> readUserIds(Cursor cursor) {
        ArrayList<Long> userIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The column index is looked up on every row, and the query must return a user_id
            // column.
            long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
            userIds.add(userId);
        }
        // Closes the cursor the caller passed in, so the caller must not reuse it.
        cursor.close();
        return userIds;
    }

    public List<FavoriteUser> loadFavorites(boolean searchAddedTimeAsc) {
        // FavoriteUser's companion does the loading; the sort-direction flag is passed through
        // unchanged.
        return FavoriteUser.Companion.load(this.database, searchAddedTimeAsc);
    }

    public ArrayList<Long> getFavoriteUserIds() {
        // No ORDER BY is given, so the ids come back in whatever order SQLite returns them.
        Cursor cursor = this.database.rawQuery(" SELECT * FROM favorite_users;", null);
        return readUserIds(cursor);
    }

    public ArrayList<Long> getLatestFavoriteUserIds(int mailThreadLimit) {
        // The left join keeps favorites that have no latest message. Their modified value is NULL,
        // and SQLite sorts NULLs last in descending order.
        Cursor cursor = this.database.rawQuery("SELECT favorite_users.user_id AS favorite_user_id FROM favorite_users LEFT JOIN latest_messages ON latest_messages.partner_id = favorite_users.user_id ORDER BY latest_messages.modified DESC LIMIT ?;", new String[]{String.valueOf(mailThreadLimit)});
        ArrayList<Long> userIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            // This reads the alias from the SELECT, so the alias in the query and this name must
            // match.
            long favoriteUserId = cursor.getLong(cursor.getColumnIndex("favorite_user_id"));
            userIds.add(favoriteUserId);
        }
        cursor.close();
        return userIds;
    }

    public long addFavorite(long userId) {
        long result;
        try {
            ContentValues values = createValues(userId);
            // This is a plain insert, unlike the replaceOrThrow used in updateFavorites.
            result = this.database.insert("favorite_users", null, values);
        } catch (Exception e) {
            // An exception returns 0. insert itself returns -1 on a failed insert without
            // throwing, so callers can get either value on failure.
            result = 0;
        }
        return result;
    }

    public void removeFavorites(List<Long> userIds) {
        // Ids are joined with ", " into the IN list, so ids 4 and 9 give IN (4, 9).
        String sql = "DELETE FROM favorite_users WHERE user_id IN (" + StringUtils.join(userIds, ", ") + ");";
        this.database.execSQL(sql);
    }

    /**
     * Adds first, then removes, in one transaction, so an id in both lists ends up removed. Null
     * ids to add are skipped. Any failure rolls everything back and returns false.
     */
    public boolean updateFavorites(List<Long> addUserIds, List<Long> removeUserIds) {
        boolean updated;
        try {
            this.database.beginTransaction();

            for (Long userId : addUserIds) {
                if (userId != null) {
                    ContentValues values = createValues(userId);
                    // replaceOrThrow replaces a row that conflicts on a unique key, refreshing its
                    // modified time, and throws on failure so the catch rolls the transaction
                    // back.
                    this.database.replaceOrThrow("favorite_users", null, values);
                }
            }

            // Skipped for an empty list, so no empty IN clause is built.
            if (!removeUserIds.isEmpty()) {
                String whereIn = StringUtils.join(removeUserIds, ", ");
                String deleteSql = "DELETE FROM favorite_users WHERE user_id IN (" + whereIn + ");";
                this.database.execSQL(deleteSql);
            }

            // Marks the transaction for commit. endTransaction in the finally block then commits,
            // or rolls back when this line was not reached.
            this.database.setTransactionSuccessful();
            updated = true;
        } catch (Exception e) {
            Logger.logException(e);
            updated = false;
        } finally {
            // This always runs, so a failed add or delete never leaves the transaction open.
            this.database.endTransaction();
        }
        return updated;
    }

    /**
     * Makes the stored favorites equal to the given ids (the server's list): ids not yet stored
     * are added, stored ids not in the list are removed. Throws when the write fails.
     */
    public void replaceUserIds(List<Long> userIds) {
        // The stored ids start out as the remove list; the next lines take out the ids that the
        // given list also holds.
        ArrayList<Long> removeUserIds = getFavoriteUserIds();
        ArrayList<Long> addUserIds = new ArrayList<>(userIds);
        // For example, stored {1, 2, 3} and given {2, 3, 4} give add {4} and remove {1}.
        addUserIds.removeAll(removeUserIds);
        removeUserIds.removeAll(userIds);
        if (!updateFavorites(addUserIds, removeUserIds)) {
            throw new IllegalStateException("favorite_users update failed");
        }
    }
}
