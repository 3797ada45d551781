/*
 * Rebuilds call_histories from the stored messages. It empties the table, then inserts one row for
 * each partner id returned for messages of type CALL_START.
 */
package migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;

import app.database.CallHistoryStore;
import app.database.MessageRepository;
import messaging.MessageType;

/** Fills call_histories with every partner a call was started with. */
public class CallHistoryTask extends AsyncStep {

    public CallHistoryTask(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    protected void migrate(SQLiteDatabase database) {
        // Clearing first means a rerun starts from an empty table instead of adding to the rows an
        // earlier run left.
        new CallHistoryStore(context).clear();
        for (Long partnerId : new MessageRepository(context).getPartnerIdsByType(Collections.singletonList(MessageType.CALL_START), false, false)) {
            CallHistoryStore.companion.insert(database, partnerId);
        }
    }
}
