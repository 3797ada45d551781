package jp.garlero.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.api.CallHangUpTask;
import app.util.PushNotifier;

/**
 * The "decline" action of the incoming-call notification: it removes the notification (and closes
 * the standby screen through the cancel broadcast) and hangs the call up on the server.
 */
public class VoipPushRefusedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long callPhoneId = intent.getLongExtra("INTENT_CALL_PHONE_ID", 0L);
        // The notification is removed before the id is checked, so it goes away even when the
        // extra is missing (0).
        PushNotifier.cancelCallPushById(context, callPhoneId);
        if (callPhoneId <= 0) {
            return;
        }
        // goAsync keeps the broadcast alive until the hang-up callback calls finish, whatever the
        // result.
        final PendingResult pendingResult = goAsync();
        new CallHangUpTask(result -> pendingResult.finish(), callPhoneId).execute();
    }
}
