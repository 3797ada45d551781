/*
 * Rebuilds sent_wink_users. It clears the table, then inserts each partner id returned for WINK
 * messages, using the same flags as SentMessageUserTask.
 */
package migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;

import app.database.MessageRepository;
import app.database.SentWinkUserDao;
import messaging.MessageType;

/** Fills sent_wink_users with every partner the user sent a wink to. */
public class SentWinkUserTask extends AsyncStep {

    public SentWinkUserTask(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    protected void migrate(SQLiteDatabase database) {
        // Clearing first means a rerun starts from an empty table instead of adding to the rows an
        // earlier run left.
        new SentWinkUserDao(context).clearSentWinkUsers();
        for (Long partnerId : new MessageRepository(context).getPartnerIdsByType(Collections.singletonList(MessageType.WINK), false, true)) {
            SentWinkUserDao.companion.insertSentWinkUser(database, partnerId);
        }
    }
}
