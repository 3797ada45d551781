package favorite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** One row of favorite_users: a favorite user's id, in the order the users were added. */
public final class FavoriteUser {
    public static final Companion Companion = new Companion();

    private final long userId;

    public FavoriteUser(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public static final class Companion {
        private Companion() {
        }

        /** Every favorite user, oldest added first when ascByAddedTime, else newest first. */
        public List<FavoriteUser> load(SQLiteDatabase database, boolean ascByAddedTime) {
            List<FavoriteUser> users = new ArrayList<>();
            // modified is a TEXT column, so the order follows the string order of the stored time
            // text.
            Cursor cursor = database.rawQuery("SELECT user_id FROM favorite_users ORDER BY modified " + (ascByAddedTime ? "ASC" : "DESC") + ";", null);
            try {
                while (cursor.moveToNext()) {
                    // user_id is the only column selected.
                    users.add(new FavoriteUser(cursor.getLong(cursor.getColumnIndex("user_id"))));
                }
            } finally {
                // Closed in finally, so an exception while reading still releases the cursor.
                cursor.close();
            }
            return users;
        }
    }
}
