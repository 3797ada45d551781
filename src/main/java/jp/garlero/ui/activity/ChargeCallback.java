/*
 * Receives the result of the final call-log send started by chargeAndRetry. Success tracks an
 * event and shows the result dialog with the stars accumulated during the call. Failure shows the
 * network-error dialog, whose retry sends the same seconds again through ChargeRetryListener.
 */
package jp.garlero.ui.activity;

import app.api.SendCallLogTask;

import app.model.EventTracker;

class ChargeCallback implements SendCallLogTask.Callback {

    final CallPhoneActivity activity;
    final int seconds;

    public ChargeCallback(CallPhoneActivity activity, int seconds) {
        this.activity = activity;
        this.seconds = seconds;
    }

    @Override
    public void onResult(SendCallLogTask.Result result) {
        if (result.success) {
            EventTracker.trackEvent("3p1cqk");
            CallPhoneActivity.showCallResult(activity, CallPhoneActivity.getAccumulatedStars(activity));
        } else {
            CallPhoneActivity.showNetworkErrorDialogStatic(activity, new ChargeRetryListener(this));
        }
    }
}
