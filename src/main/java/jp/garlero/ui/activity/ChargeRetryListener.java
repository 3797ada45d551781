/*
 * Retry button of the final-charge network-error dialog; a click runs chargeAndRetry again with
 * the activity and seconds kept by the ChargeCallback.
 */
package jp.garlero.ui.activity;

import android.content.DialogInterface;

class ChargeRetryListener implements DialogInterface.OnClickListener {

    final ChargeCallback callback;

    public ChargeRetryListener(ChargeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        CallPhoneActivity.chargeStar(callback.activity, callback.seconds);
    }
}
