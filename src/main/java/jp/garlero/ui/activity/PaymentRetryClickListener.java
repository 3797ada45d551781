/*
 * Dialog button handler that resends the stored purchase through
 * StoreActivity.sendPurchaseToServer, passing on the callback's error code and retry count
 * unchanged.
 */
package jp.garlero.ui.activity;

import android.content.DialogInterface;

class PaymentRetryClickListener implements DialogInterface.OnClickListener {

	final ProductSendPaymentCallback callback;

	 PaymentRetryClickListener(ProductSendPaymentCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		callback.activity.sendPurchaseToServer(callback.purchase, callback.errorCode, callback.retryCount);

	}
}
