package app.dialog;

import android.content.Context;

import a9.Intrinsics;

import app.model.CallPermitManager;

import jp.garlero.R;

import r8.Pair;
import r8.TuplesKt;

/**
 * Allows playback only when CallPermitManager holds no call id; otherwise gives the busy message.
 */
public final class CallPermissionChecker implements SoundPlayDialog.GuardedMediaPlayer.PlayPermissionChecker {
    final Context context;

    @Override
    public Pair<Boolean, String> checkPermission() {
        CallPermitManager manager = CallPermitManager.getInstance();
        Intrinsics.b(manager, "CallPhoneReceiveService.getInstance()");
        boolean result = manager.hasCallId();
        // True now means playback is allowed, i.e. there is no active call id.
        result = !result;
        String message;
        if (result) {
            message = null;
        } else {
            message = this.context.getString(R.string.activity_call_phone_now_calling_error);
        }

        return TuplesKt.a(result, message);
    }

    CallPermissionChecker(Context context) {
        this.context = context;
    }
}
