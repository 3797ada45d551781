/*
 * Rebuilds sent_message_users. It clears the table, then inserts each partner id returned for
 * messages of type MESSAGE, GREETING_MAIL or STAMP.
 */
package migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import app.database.MessageRepository;
import app.database.SentMessageUserDao;
import messaging.MessageType;

/** Fills sent_message_users with every partner the user sent a message, greeting or stamp to. */
public class SentMessageUserTask extends AsyncStep {

    public SentMessageUserTask(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    protected void migrate(SQLiteDatabase database) {
        new SentMessageUserDao(context).clearSentMessageUsers();
        // Any of the three types marks a partner; winks are not included here and are kept by
        // SentWinkUserTask in their own table.
        for (Long partnerId : new MessageRepository(context).getPartnerIdsByType(Arrays.asList(MessageType.MESSAGE, MessageType.GREETING_MAIL, MessageType.STAMP), false, true)) {
            SentMessageUserDao.companion.insertSentMessageUser(database, partnerId);
        }
    }
}
