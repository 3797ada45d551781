/*
 * Loader callbacks for one server send of a purchase, created by
 * StoreActivity.sendPurchaseToServer. onCreateLoader builds an AndroidPaymentLoader from the
 * stored SKU, token and payload. onLoadFinished passes the result back to the activity: a success
 * grants the reward, a server-side error goes to handlePurchaseResult with the previous error and
 * count, and a send with no server reply shows a retry dialog.
 */
package jp.garlero.ui.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.dialog.ConfirmDialogBuilder;
import app.loader.AndroidPaymentLoader;
import app.model3.StoreErrorCode;
import app.util.ProgressDialogs;
import app.util2.Logger;

import com.android.billingclient.api.Purchase;

import jp.garlero.R;

class ProductSendPaymentCallback implements LoaderManager.LoaderCallbacks<AndroidPaymentLoader.Result> {


	final StoreActivity activity;
	AndroidPaymentLoader loader;
	final String sku;
	final String purchaseToken;
	final String developerPayload;
	final Purchase purchase;
	/**
	 * These are the previous attempt's error and retry count, null and 0 for a fresh send; they
	 * are passed on unchanged.
	 */
	final StoreErrorCode errorCode;
	final int retryCount;

	ProductSendPaymentCallback(StoreActivity activity, String sku, String purchaseToken, String developerPayload,
							   Purchase purchase, StoreErrorCode errorCode, int retryCount) {
		this.activity = activity;
		this.sku = sku;
		this.purchaseToken = purchaseToken;
		this.developerPayload = developerPayload;
		this.purchase = purchase;
		this.errorCode = errorCode;
		this.retryCount = retryCount;
	}

	@Override
	public void onLoadFinished(Loader<AndroidPaymentLoader.Result> loader, AndroidPaymentLoader.Result result) {
		// Destroyed first so LoaderManager does not deliver this same result again later.
		LoaderManager.getInstance(activity).destroyLoader(loader.getId());
		Logger.logMessage("ProductSendPaymentLoader finished. succeeded = " + result.succeeded + ", isAccessMaplebrookServer = " + result.responded);

		if (!result.succeeded) {
			// The retry reuses the same error code and count, so a lost connection does not use up
			// any retries.
			if (!result.responded) {
				// サーバーへ接続できなかった場合はリトライを促す
				ProgressDialogs.dismissLoadingDialog();
				AlertDialog.Builder builder = new ConfirmDialogBuilder(activity, activity.getString(activity.untreatedPurchase != null
						? R.string.dialog_failed_untreated_title
						: R.string.dialog_failed_add_star_title),
						activity.getString(R.string.dialog_failed_add_star_message),
						activity.getString(R.string.button_common_retry), new PaymentRetryClickListener(this));
				// Not cancelable, so the retry button is the only way on.
				builder.setCancelable(false);
				builder.show();
				return;
			}

			activity.handlePurchaseResult(result.errorCode,
										  result.updatedPointNum,
										  result.updatedCoinNum,
										  sku,
										  purchase,
										  errorCode,
										  retryCount,
										  result.adjustEventToken,
										  result.price);
			return;
		}

		activity.applyPurchaseReward(result.updatedPointNum, result.updatedCoinNum, sku, purchase, result.adjustEventToken, result.price);
	}



	@Override
	public Loader<AndroidPaymentLoader.Result> onCreateLoader(int id, Bundle args) {
		loader = new AndroidPaymentLoader(activity, sku, purchaseToken, developerPayload);
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<AndroidPaymentLoader.Result> loader) {

	}
}
