/*
 * Decides whether sound playback may start. It allows playback only while CallPermitManager holds
 * no call id. Otherwise it refuses with a localized error string, which GuardedMediaPlayer shows
 * as a toast.
 */
package app.dialog;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import app.model.CallPermitManager;

import jp.garlero.R;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class CallPermissionChecker implements SoundPlayDialog.GuardedMediaPlayer.PlayPermissionChecker {
    final Context context;

    @Override
    public Pair<Boolean, String> checkPermission() {
        CallPermitManager manager = CallPermitManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(manager, "CallPhoneReceiveService.getInstance()");
        // A held call id means a call is active, so the flag is inverted: no id gives (true,
        // null).
        boolean result = manager.hasCallId();
        result = !result;
        String message;
        if (result) {
            message = null;
        } else {
            message = this.context.getString(R.string.activity_call_phone_now_calling_error);
        }

        return TuplesKt.to(result, message);
    }

    CallPermissionChecker(Context context) {
        this.context = context;
    }
}
