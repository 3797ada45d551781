/*
 * Rebuilds message_counts. It clears the table, reads a partner-to-count map with getAllCounts and
 * saves each pair back with saveCount.
 */
package migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import app.database.MessageCountDao;

/** Fills message_counts with the number of stored messages per partner. */
public class MessageCountTask extends AsyncStep {

    public MessageCountTask(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    protected void migrate(SQLiteDatabase database) {
        // The clear runs before getAllCounts is called; the map that call returns is exactly what
        // gets written back.
        new MessageCountDao(context).clearMessageCounts();
        for (Map.Entry<Long, Integer> entry : MessageCountDao.companion.getAllCounts(database).entrySet()) {
            MessageCountDao.companion.saveCount(database, entry.getKey(), entry.getValue());
        }
    }
}
