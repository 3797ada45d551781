/*
 * Runs the Google Play Billing in-app purchase flow for a screen and reports the outcome through a
 * PurchaseCallback. setProducts connects the billing client; a successful setup queries SKU
 * details and then already-owned purchases. startPurchase launches the billing UI.
 * onPurchasesUpdated hands a completed purchase to processPurchase, which sends it to the app
 * server through a loader. A server success grants coins or points and consumes the purchase. A
 * server error leads to retry dialogs, a consume, or a support-contact flow. Progress-dialog
 * state, the pending SKU and the two request flags are shared across these asynchronous callbacks,
 * which mostly post their UI work to the main looper.
 */
package app.model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialogBuilder;
import app.dialog.ErrorDialogBuilder;
import app.loader.AndroidPaymentLoader;
import app.loader.SendMessageLoader;
import app.model2.CoinProduct;
import app.model2.Product;
import app.model2.UserProfile;
import app.model3.StoreErrorCode;
import app.util.ProgressDialogs;
import app.util2.Logger;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.activity.CallPhoneActivity;
import jp.garlero.ui.activity.VideoCallActivity;
import jp.garlero.util.app.AnalyticsLogger;
import jp.garlero.util.app.CustomApplication;

/**
 * Holds one billing client per instance, tied to the given activity. Callers must call setProducts
 * before startPurchase, because startPurchase can only launch a SKU whose details were loaded by
 * the setup chain that setProducts starts.
 */
public class PurchaseManager {

    /**
     * Receives the owned-purchase query result that is started from onSkuDetailsResponse; it is
     * routed to processOwnedPurchases.
     */
    private final PurchasesResponseListener purchaseListener;
    private final SkuDetailsResponseListener skuDetailsListener;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Consume listener for the normal reward path and for its retry in showAddStarFailure; it is
     * routed to onConsumeResponse, which relies on pendingSku being set beforehand.
     */
    private final com.android.billingclient.api.ConsumeResponseListener consumeResponseListener;

    private FragmentActivity activity;
    private com.android.billingclient.api.BillingClient billingClient;

    /**
     * Set by startPurchase and cleared by the first onPurchasesUpdated call, so purchase updates
     * that arrive without a prior startPurchase are ignored.
     */
    private boolean purchaseRequested = false;
    /**
     * Stays true from launching the billing flow until finishPurchase runs, which happens on every
     * path that ends with a dialog dismissal or a toast.
     */
    private boolean purchaseInFlight = false;
    /**
     * SKU whose reward was just granted. It is set right before consuming, read by
     * onConsumeResponse and showPurchaseSuccess, and cleared by dispose and by
     * showPurchaseSuccess.
     */
    private String pendingSku = null;

    /**
     * Filled by onSkuDetailsResponse in productList order. It is appended to and never cleared, so
     * a repeated setProducts can add duplicate entries; startPurchase uses the first match.
     */
    private final ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * Error-path consume listener. consumeAndThen and consumeAndFinish each replace it, and the
     * retry methods reuse whichever listener was assigned last.
     */
    private com.android.billingclient.api.ConsumeResponseListener consumeListener = null;
    /**
     * At most one progress dialog is referenced at a time, because showProgressDialog dismisses
     * the previous one before creating a new one.
     */
    private ProgressDialog progressDialog = null;
    private final List<Product> productList = new ArrayList<>();
    private PurchaseCallback callback = null;

    /**
     * Notifications to the screen. onPurchaseCancelled reports a failure in setup or in the SKU
     * query. onProductPurchased reports items the account already owns.
     */
    public interface PurchaseCallback {
        void onPurchaseFinished(boolean success);
        void onPurchaseCancelled();
        void onBillingError();
        void onProductPurchased(Product product);
    }

    public PurchaseManager(FragmentActivity activity, PurchaseCallback callback) {
        // Listeners are bound once to method references, so every async response goes through the
        // same handlers for this instance.
        purchaseListener = this::processOwnedPurchases;
        skuDetailsListener = this::onSkuDetailsResponse;
        purchasesUpdatedListener = this::onPurchasesUpdated;
        consumeResponseListener = this::onConsumeResponse;

        this.activity = activity;
        this.callback = callback;

        // enablePendingPurchases lets Play deliver pending purchases (state 2), which
        // onPurchasesUpdated answers with the required-payment dialog.
        billingClient = com.android.billingclient.api.BillingClient
                .newBuilder(this.activity)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();
    }

    /**
     * Returns without any callback if the product is null or its SKU details are not loaded yet.
     * In either case no flag is set and no dialog is shown.
     */
    public void startPurchase(Product product) {
        if (product == null) {
            return;
        }

        SkuDetails skuDetails = null;
        for (SkuDetails s : skuDetailsList) {
            if (s.getSku().equals(product.getProductId())) {
                skuDetails = s;
                break;
            }
        }

        if (skuDetails == null) {
            return;
        }

        // Both flags are set before launching the flow, so the PurchasesUpdatedListener sees
        // purchaseRequested when Play responds.
        purchaseRequested = true;
        purchaseInFlight = true;

        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        billingClient.launchBillingFlow(activity, flowParams);
        // The progress dialog is shown after the launch call and stays visible until a later
        // response path dismisses it.
        showProgressDialog();
    }

    /**
     * Replaces the product list and then starts a billing connection. The setup chain (SKU
     * details, then owned purchases) reads productList asynchronously, so it must be populated
     * first.
     */
    public void setProducts(List<? extends Product> products) {
        productList.clear();
        productList.addAll(products);
        billingClient.startConnection(billingListener);
    }

    /**
     * Ends the billing connection and clears pendingSku. A consume response that arrives later
     * then returns early in onConsumeResponse instead of showing the success toast.
     */
    public void dispose() {
        billingClient.endConnection();
        pendingSku = null;
        dismissProgress();
        productList.clear();
    }

    public boolean isPurchaseRequested() {
        return purchaseRequested;
    }

    public boolean isPurchaseInFlight() {
        return purchaseInFlight;
    }

    // Billing client listener
    private final com.android.billingclient.api.BillingClientStateListener billingListener = new com.android.billingclient.api.BillingClientStateListener() {
        // Runs when the connection attempt completes. Response code 0 is BillingResponseCode.OK;
        // any other code cancels through the callback on the main thread.
        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            // The activity or client may already be gone when this async callback fires, and then
            // nothing is reported.
            if (activity == null || activity.isDestroyed() || billingClient == null) {
                return;
            }
            if (billingResult.getResponseCode() != 0) {
                new Handler(activity.getMainLooper()).post(this::cancelOnFailure);
                return;
            }

            // Asks for details of every product id in productList as one in-app ("inapp") SKU
            // query; the result goes to onSkuDetailsResponse.
            List<String> productIds = new ArrayList<>();
            for (Product p : productList) {
                productIds.add(p.getProductId());
            }

            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(productIds)
                    .setType("inapp")
                    .build();

            billingClient.querySkuDetailsAsync(skuDetailsParams, getSkuDetailsListener());
        }

        // A disconnect is reported as a cancellation on the activity's main looper; no reconnect
        // is attempted here.
        @Override
        public void onBillingServiceDisconnected() {
            Logger.logMessage("Billing service disconnected.");
            new Handler(activity.getMainLooper()).post(this::cancelOnDisconnect);
        }

        private void cancelOnDisconnect() {
            getCallback().onPurchaseCancelled();
        }

        private void cancelOnFailure() {
            getCallback().onPurchaseCancelled();
        }
    };

    /**
     * Keeps only the returned SKU details that match a known product, taking at most one per
     * product. For example, products [a, b] with details [b, c] add just b. If nothing matches,
     * the setup counts as cancelled.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
        // Precondition
        if (billingResult.getResponseCode() != 0 || skuDetails == null) {
            getCallback().onPurchaseCancelled();
            return;
        }
        try {
            for (Product p : productList) {
                for (SkuDetails sd : skuDetails) {
                    if (sd.getSku().equals(p.getProductId())) {
                        skuDetailsList.add(sd);
                        break;
                    }
                }
            }
            if (skuDetailsList.isEmpty()) {
                getCallback().onPurchaseCancelled();
                return;
            }

            // The owned-purchases query runs only after SKU details are stored, so a later
            // startPurchase can find them.
            billingClient.queryPurchasesAsync("inapp", getPurchaseListener());
        } catch (Exception e) {
            // Any exception while matching or querying turns into a cancellation rather than
            // propagating out of the billing callback.
            getCallback().onPurchaseCancelled();
        }
    }

    // Inner interfaces
    private interface Finisher {
        /**
         * Continuation run by consumeAndThen once the consume succeeds or is skipped; when none is
         * given, the purchase simply finishes as failed.
         */
        void run();
    }

    // Helper callback methods
    private void finishPurchase(boolean success) {
        // Single end point of a purchase attempt: it clears the in-flight flag and then notifies
        // the callback with the result.
        purchaseInFlight = false;
        getCallback().onPurchaseFinished(success);
    }

    /**
     * Dismissing the pending-payment notice counts as success, because Play has accepted the order
     * even though payment is not complete.
     */
    private void onRequiredPaymentDismissed(DialogInterface dialog) {
        finishPurchase(true);
    }

    /**
     * Retrying re-sends the same purchase to the server with the latest error as prevErrorCode and
     * the retry count raised by one, which handleRetry compares against the error's limit.
     */
    private void retryPurchase(Purchase purchase, StoreErrorCode errorCode, int retryCount, DialogInterface dialog, int which) {
        processPurchase(purchase, errorCode, retryCount + 1);
    }

    /**
     * Confirming the support message looks up the coin amount for the SKU (-1 if unknown) and
     * sends the error report to support.
     */
    private void retryErrorDialog(StoreErrorCode errorCode, String sku, DialogInterface dialog, int which) {
        int amount = getProductAmount(sku);
        sendErrorToSupport(errorCode, amount);
    }

    private void onErrorDismissed(DialogInterface dialog) {
        finishPurchase(false);
    }

    /**
     * Re-consumes the token with the current consumeListener, so the retry ends in the same
     * success branch (finisher or support dialog) as the first attempt.
     */
    private void retryConsume(String purchaseToken, DialogInterface dialog, int which) {
        if (billingClient != null) {
            showProgressDialog();
            com.android.billingclient.api.ConsumeParams consumeParams =
                    com.android.billingclient.api.ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            billingClient.consumeAsync(consumeParams, consumeListener);
        }
    }

    /**
     * Has the same body as retryConsume. It is reached from consumeAndFinish's failure dialog.
     */
    private void retryConsumeWithProduct(String purchaseToken, DialogInterface dialog, int which) {
        if (billingClient != null) {
            showProgressDialog();
            com.android.billingclient.api.ConsumeParams consumeParams =
                    com.android.billingclient.api.ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            billingClient.consumeAsync(consumeParams, consumeListener);
        }
    }

    private void onAlreadyOwnedDismissed(DialogInterface dialog) {
        finishPurchase(false);
    }

    private void onUnavailableDismissed(DialogInterface dialog) {
        finishPurchase(false);
    }

    /**
     * After the cancel notice closes, the purchase is consumed if the error code asks for it. With
     * a null finisher this ends in finishPurchase(false).
     */
    private void onCancelDialogDismissed(Purchase purchase, String sku, StoreErrorCode errorCode, DialogInterface dialog) {
        consumeAndThen(purchase, sku, errorCode, null);
    }

    // Core helper methods
    private synchronized void dismissProgress() {
        // Dismisses only while the activity is alive. If the activity is destroyed, the reference
        // is kept and the next showProgressDialog retries the dismissal. Exceptions are swallowed
        // so UI teardown races cannot crash a billing callback.
        try {
            if (progressDialog != null && activity != null && !activity.isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {
        }
    }

    private void showProgressDialog() {
        try {
            // The old dialog is closed first, so repeated calls never stack progress dialogs.
            dismissProgress();
            progressDialog = ProgressDialogs.createDialog(activity, CustomApplication.appContext.getString(R.string.progress_dialog_communication_now), false);
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Linear search by product id. A null id or no match returns null, and callers then take the
     * non-coin (point/star) branch through their instanceof checks.
     */
    private Product findProduct(String productId) {
        if (productId == null) return null;
        for (Product p : productList) {
            if (productId.equals(p.getProductId())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the coin count of the matching product, or -1 if there is no match. A null sku
     * throws inside the loop, is logged, and also yields -1. contactSupport gets this case through
     * consumeAndFinish, which passes a null sku.
     */
    private int getProductAmount(String sku) {
        try {
            for (Product p : productList) {
                if (sku.equals(p.getProductId())) {
                    return p.getCoinNum();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return -1;
    }

    /**
     * Grants the reward reported by the server. It is reached from a successful send and from the
     * ALREADY_USED error code.
     */
    private void applyPurchaseReward(Integer updatedPointNum, Integer updatedCoinNum, String sku, Purchase purchase, String adjustEventToken, int itemPrice) {
        // A coin product updates the cached coin count; every other product, including an unknown
        // SKU, updates points. If the relevant server value is null, the cached user is left
        // unchanged.
        boolean isCoinProduct = findProduct(sku) instanceof CoinProduct;
        if (isCoinProduct && updatedCoinNum != null) {
            UserProfile user = UserSession.getCachedUser();
            user.coinNum = updatedCoinNum;
            UserSession.saveUser(user);

            // Broadcasts the new total so other screens listening for this action can refresh
            // their displays.
            Intent i = new Intent("coin_update");
            i.putExtra("coin_num", updatedCoinNum);
            activity.sendBroadcast(i);
        } else if (!isCoinProduct && updatedPointNum != null) {
            UserProfile user = UserSession.getCachedUser();
            user.pointNum = updatedPointNum;
            UserSession.saveUser(user);

            Intent i = new Intent("star_update");
            i.putExtra("star_num", updatedPointNum);
            activity.sendBroadcast(i);
        }

        // Records once that the user has ever completed a purchase; the flag is written only while
        // it is still false.
        SharedPreferences sp = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        if (!sp.getBoolean("is_purchased", false)) {
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("is_purchased", true);
            e.apply();
        }

        AnalyticsLogger.logEvent(activity, sku);
        if (!TextUtils.isEmpty(adjustEventToken)) {
            EventTracker.trackPurchase(adjustEventToken, itemPrice);
        }

        // pendingSku is set before consuming, so onConsumeResponse knows a reward was granted and
        // which success message to choose.
        if (billingClient != null) {
            pendingSku = sku;
            com.android.billingclient.api.ConsumeParams consumeParams =
                    com.android.billingclient.api.ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.consumeAsync(consumeParams, consumeResponseListener);
        }
    }

    /**
     * Sends the error text to support through a loader with fixed id 4. restartLoader discards any
     * earlier load with that id, so each retry starts a fresh send.
     */
    private void sendErrorToSupport(StoreErrorCode errorCode, int amount) {
        showProgressDialog();

        LoaderManager.getInstance(activity).restartLoader(4, null, new LoaderManager.LoaderCallbacks<SendMessageLoader.SendMessageResult>() {
            @NonNull
            @Override
            public Loader<SendMessageLoader.SendMessageResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new SendMessageLoader(
                        activity,
                        1L,
                        errorCode.getErrorMessageToSupport(amount),
                        false,
                        false,
                        false
                );
            }

            @Override
            public void onLoadFinished(@NonNull Loader<SendMessageLoader.SendMessageResult> loader, SendMessageLoader.SendMessageResult result) {
                // The loader is destroyed as soon as it delivers, so a configuration change does
                // not redeliver an old result into this flow.
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                dismissProgress();
                // A failed send shows a non-cancelable retry dialog that calls sendErrorToSupport
                // again with the same code and amount.
                if (!result.success) {
                    AlertDialog.Builder builder = new ConfirmDialogBuilder(
                            activity,
                            CustomApplication.appContext.getString(R.string.dialog_common_title_err),
                            CustomApplication.appContext.getString(R.string.dialog_common_message_api_err),
                            CustomApplication.appContext.getString(R.string.button_common_retry),
                            (dialog, which) -> retrySendErrorToSupport(errorCode, amount, dialog, which)
                    );
                    builder.setCancelable(false);
                    builder.show();
                    return;
                }

                // On success, closing the confirmation dialog ends the purchase as failed, since
                // the user received no item.
                AlertDialog dlg = new ErrorDialogBuilder(
                        activity,
                        CustomApplication.appContext.getString(R.string.store_send_error_message_to_support_succeeded_title),
                        CustomApplication.appContext.getString(R.string.store_send_error_message_to_support_succeeded_message),
                        null
                ).create();
                dlg.setOnDismissListener(d -> onSupportDialogDismissed(d));
                dlg.show();
            }

            @Override
            public void onLoaderReset(@NonNull Loader<SendMessageLoader.SendMessageResult> loader) {
            }

            private void retrySendErrorToSupport(StoreErrorCode errorCode, int amount, DialogInterface dialog, int which) {
                sendErrorToSupport(errorCode, amount);
            }

            private void onSupportDialogDismissed(DialogInterface dialog) {
                finishPurchase(false);
            }
        });
    }

    /**
     * When the previous error was FAILED or FAILED_RECEIPT_VALIDATION, the support dialog has no
     * cancel button. For example, prev FAILED gives showCancel false, while prev null gives
     * showCancel true.
     */
    private void showSupportDialog(StoreErrorCode prevErrorCode, String sku, StoreErrorCode errorCode) {
        dismissProgress();
        boolean showCancel = !(
                prevErrorCode == StoreErrorCode.FAILED ||
                prevErrorCode == StoreErrorCode.FAILED_RECEIPT_VALIDATION
        );
        showContactSupportDialog(sku, errorCode, showCancel);
    }

    /**
     * Both variants are non-cancelable. Contact leads to the confirmation in contactSupport, and
     * cancel (when offered) shows the failed-to-purchase notice.
     */
    private void showContactSupportDialog(String sku, StoreErrorCode errorCode, boolean showCancel) {
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener okListener = (dialog, which) -> contactSupport(errorCode, sku, dialog, which);
        if (showCancel) {
            builder = new ConfirmDialog(
                    activity,
                    errorCode.getErrorTitle(),
                    errorCode.getErrorMessage(),
                    CustomApplication.appContext.getString(R.string.store_error_dialog_button_contact_us),
                    CustomApplication.appContext.getString(R.string.dialog_common_cancel),
                    okListener,
                    (dialog, which) -> showFailedToPurchaseDialog(dialog, which)
            );
        } else {
            builder = new ConfirmDialogBuilder(
                    activity,
                    errorCode.getErrorTitle(),
                    errorCode.getErrorMessage(),
                    CustomApplication.appContext.getString(R.string.store_error_dialog_button_contact_us),
                    okListener
            );
        }
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The confirmation message is the fixed prompt followed by the error's support text for the
     * SKU's coin amount. Its button sends the report through retryErrorDialog.
     */
    private void contactSupport(StoreErrorCode errorCode, String sku, DialogInterface dialog, int which) {
        int amount = getProductAmount(sku);
        String msg = CustomApplication.appContext.getString(R.string.store_send_error_message_to_support_confirm_message)
                + errorCode.getErrorMessageToSupport(amount);
        AlertDialog.Builder builder = new ErrorDialogBuilder(
                activity,
                CustomApplication.appContext.getString(R.string.store_send_error_message_to_support_confirm_title),
                msg,
                (d, w) -> retryErrorDialog(errorCode, sku, d, w)
        );
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Final notice after the user declines to contact support; dismissing it ends the purchase as
     * failed.
     */
    private void showFailedToPurchaseDialog(DialogInterface dialog, int which) {
        AlertDialog dlg = new ErrorDialogBuilder(
                activity,
                CustomApplication.appContext.getString(R.string.store_error_dialog_title_important),
                CustomApplication.appContext.getString(R.string.store_error_dialog_message_failed_to_purchase_coin),
                null
        ).create();
        dlg.setOnDismissListener(d -> onFailureDismissed(d));
        dlg.show();
    }

    private void onFailureDismissed(DialogInterface dialog) {
        finishPurchase(false);
    }

    /**
     * Error-path consume. If the error code says not to consume, the finisher (or
     * finishPurchase(false)) runs at once with no billing call.
     */
    private void consumeAndThen(Purchase purchase, String sku, StoreErrorCode errorCode, Finisher finisher) {
        if (!errorCode.getShouldConsumeWithError()) {
            if (finisher != null) {
                finisher.run();
            } else {
                finishPurchase(false);
            }
            return;
        }
        // The listener is stored in the field so retryConsume can reuse it. Its result is handled
        // on the main looper because consume callbacks may arrive on another thread.
        consumeListener = (r, t) -> {
            new Handler(activity.getMainLooper()).post(() -> {
                dismissProgress();
                // Code 8 is ITEM_NOT_OWNED: the purchase is already consumed, so it is handled
                // like success (0) and clears the uncompleted-purchase flag.
                if (r.getResponseCode() == 0 || r.getResponseCode() == 8) {
                    SharedPreferences sp = activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();
                    e.putBoolean("is_purchase_uncompleted", false);
                    e.apply();
                    if (finisher != null) {
                        finisher.run();
                    } else {
                        finishPurchase(false);
                    }
                    return;
                }
                // Any other code shows a non-cancelable retry dialog, so the flow cannot continue
                // until the consume succeeds.
                AlertDialog.Builder builder = new ConfirmDialogBuilder(
                        activity,
                        "",
                        CustomApplication.appContext.getString(R.string.store_failure_add_star),
                        CustomApplication.appContext.getString(R.string.button_common_retry),
                        (dlg, which) -> retryConsume(t, dlg, which)
                );
                builder.setCancelable(false);
                builder.show();
            });
        };
        // If the client is null, no consume is started and no dialog or callback follows.
        if (billingClient != null) {
            showProgressDialog();
            com.android.billingclient.api.ConsumeParams consumeParams =
                    com.android.billingclient.api.ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.consumeAsync(consumeParams, consumeListener);
        }
    }

    /**
     * Used when a purchase has no SKUs. It consumes unconditionally and, once that succeeds, shows
     * the support dialog with a null SKU and no cancel option.
     */
    private void consumeAndFinish(Purchase purchase, StoreErrorCode errorCode) {
        consumeListener = (r, t) -> {
            new Handler(activity.getMainLooper()).post(() -> {
                dismissProgress();
                if (r.getResponseCode() == 0 || r.getResponseCode() == 8) {
                    SharedPreferences sp = activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();
                    e.putBoolean("is_purchase_uncompleted", false);
                    e.apply();
                    showContactSupportDialog(null, errorCode, false);
                    return;
                }
                AlertDialog.Builder builder = new ConfirmDialogBuilder(
                        activity,
                        "",
                        activity.getString(R.string.store_failure_add_star),
                        activity.getString(R.string.button_common_retry),
                        (dlg, which) -> retryConsumeWithProduct(t, dlg, which)
                );
                builder.setCancelable(false);
                builder.show();
            });
        };
        if (billingClient != null) {
            showProgressDialog();
            com.android.billingclient.api.ConsumeParams consumeParams =
                    com.android.billingclient.api.ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.consumeAsync(consumeParams, consumeListener);
        }
    }

    /**
     * Marks a purchase as uncompleted before contacting the server. The flag is cleared only after
     * a successful consume, in onConsumeResponse or the error-path consume listeners.
     */
    private void processPurchase(Purchase purchase, @Nullable StoreErrorCode prevErrorCode, int retryCount) {
        Context context = CustomApplication.appContext;
        SharedPreferences pref = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("is_purchase_uncompleted", true);
        e.apply();

        // A purchase without SKUs cannot be matched to a product, so it skips the server and goes
        // straight to consumeAndFinish with EMPTY_SKUS.
        if (purchase.getSkus().isEmpty()) {
            dismissProgress();
            consumeAndFinish(purchase, StoreErrorCode.EMPTY_SKUS);
            return;
        }
        showProgressDialog();

        // Only the first SKU is used; multi-SKU purchases are not split.
        String sku = purchase.getSkus().get(0);
        String purchaseToken = purchase.getPurchaseToken();
        String orderId = purchase.getOrderId();
        // isCall is true when the manager runs inside either call activity. For coin products this
        // selects between two loader ids.
        boolean isCall = false;
        FragmentActivity a = activity;
        if ((a instanceof VideoCallActivity) || (a instanceof CallPhoneActivity)) {
            isCall = true;
        }

        Product product = findProduct(sku);
        boolean isCoinProduct = product instanceof CoinProduct;

        // Loader id by case: a coin product inside a call uses 140, a coin product elsewhere uses
        // 141, and any other product uses 148.
        int loaderId;
        if (isCoinProduct) {
            loaderId = isCall ? 140 : 141;
        } else {
            loaderId = 148;
        }

        LoaderManager.getInstance(activity).restartLoader(loaderId, null, new LoaderManager.LoaderCallbacks<AndroidPaymentLoader.Result>() {
            AndroidPaymentLoader loader;

            @Override
            public Loader<AndroidPaymentLoader.Result> onCreateLoader(int id, Bundle args) {
                // The loader posts the SKU, token and order id to the app server. Its result
                // carries succeeded, responded, an error code, the updated balances, an event
                // token and a price.
                loader = new AndroidPaymentLoader(activity, sku, purchaseToken, orderId);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<AndroidPaymentLoader.Result> loader, AndroidPaymentLoader.Result data) {
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                Logger.logMessage("ProductSendPaymentLoader finished. succeeded = " + data.succeeded + ", isAccessAppServer = " + data.responded);
                dismissProgressFor();
                boolean success = data.succeeded;

                // No server response at all shows a retry dialog that re-sends with the same
                // prevErrorCode and retry count, so network failures do not use up retries.
                if (!success && !data.responded) {
                    Product product = findProduct(sku);
                    int titleRes = (product instanceof CoinProduct)
                            ? R.string.dialog_failed_add_coin_title
                            : R.string.dialog_failed_add_star_title;

                    AlertDialog.Builder builder = new ConfirmDialogBuilder(
                            activity,
                            CustomApplication.appContext.getString(titleRes),
                            CustomApplication.appContext.getString(R.string.dialog_failed_add_star_message),
                            CustomApplication.appContext.getString(R.string.button_common_retry),
                            (dialog, which) -> retrySend(purchase, prevErrorCode, retryCount, dialog, which)
                    );
                    builder.setCancelable(false);
                    builder.show();
                } else if (!success) {
                    handleSendSuccess(data.errorCode, data.updatedPointNum, data.updatedCoinNum, sku, purchase, prevErrorCode, retryCount, data.adjustEventToken, data.price);
                } else {
                    // Success grants the reward; the consume follows inside applyPurchaseReward.
                    grantItemFor(data.updatedPointNum, data.updatedCoinNum, sku, purchase, data.adjustEventToken, data.price);
                }
            }

            @Override
            public void onLoaderReset(Loader<AndroidPaymentLoader.Result> loader) {
            }

            private void retrySend(Purchase purchase, StoreErrorCode errorCode, int retryCount, DialogInterface dialog, int which) {
                handleSendCompleted(purchase, errorCode, retryCount);
            }
        });
    }

    // Listener methods
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Ignores updates unless startPurchase set the flag, and clears it at once so each launch
        // is handled once.
        if (!purchaseRequested) {
            return;
        }
        purchaseRequested = false;

        Logger.logMessage("PurchasesUpdatedListener(" + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage() + ", " + purchases + ")");
        // sku stays null when there are no purchases or the first has no SKUs. Downstream
        // findProduct(null) then yields the point-flavoured messages.
        String sku = null;
        if (purchases != null && !purchases.isEmpty() && !purchases.get(0).getSkus().isEmpty()) {
            sku = purchases.get(0).getSkus().get(0);
        }
        if (billingResult.getResponseCode() == 0 && purchases != null && !purchases.isEmpty()) {
            // Purchase state 1 is purchased, 2 is pending
            if (purchases.get(0).getPurchaseState() == 1) {
                // Only the first purchase in the list is processed.
                new Handler(activity.getMainLooper()).post(() -> processSinglePurchase(purchases));
            } else {
                // For a state other than purchased, the progress dialog closes. Only state 2
                // (pending) shows a notice, and any other state finishes with no callback.
                dismissProgress();
                if (purchases.get(0).getPurchaseState() == 2) {
                    String finalSku = sku;
                    new Handler(activity.getMainLooper()).post(() -> showRequiredPayment(finalSku));
                }
            }
        } else if (billingResult.getResponseCode() != 0) {
            dismissProgress();
            // 1: user cancelled, 4: item unavailable, 7: item already owned
            switch (billingResult.getResponseCode()) {
                // Any unlisted error code shows the generic error dialog with the numeric code.
                default:
                    newHandler().post(() -> onPurchaseFailed(billingResult));
                    break;
                // A user cancel ends the attempt as failed with no dialog.
                case 1:
                    finishPurchase(false);
                    break;
                // Already owned: the screen is told the item is purchased, then an error notice is
                // shown.
                case 7: {
                    String finalSku = sku;
                    new Handler(activity.getMainLooper()).post(() -> showAlreadyOwned(finalSku));
                    break;
                }
                case 4: {
                    String finalSku = sku;
                    new Handler(activity.getMainLooper()).post(() -> showUnavailableItem(finalSku));
                    break;
                }
            }
        } else {
            // Response OK but no purchases: an error dialog with code 0 is shown.
            newHandler().post(() -> onQueryFailed(billingResult));
        }
    }

    private void onPurchaseFailed(BillingResult billingResult) {
        showErrorCode(billingResult.getResponseCode());
    }

    private void onQueryFailed(BillingResult billingResult) {
        showErrorCode(billingResult.getResponseCode());
    }

    private void processSinglePurchase(List<Purchase> purchases) {
        processPurchase(purchases.get(0), null, 0);
    }

    /**
     * Collects owned purchases (state 1) whose first SKU matches a known product and reports each
     * to the callback. It then always calls onBillingError, even when the query succeeded.
     */
    private void processOwnedPurchases(BillingResult billingResult, List<Purchase> purchases) {
        List<Product> owned = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == 1 && !purchase.getSkus().isEmpty()) {
                for (Product product : productList) {
                    if (purchase.getSkus().get(0).equals(product.getProductId())) {
                        owned.add(product);
                        break;
                    }
                }
            }
        }
        for (Product product : owned) {
            getCallback().onProductPurchased(product);
        }
        // Runs whatever the contents of the owned list, including an empty one.
        getCallback().onBillingError();
    }

    /**
     * Shows a coin or point toast chosen from pendingSku, then clears pendingSku so a later
     * consume response does not show it twice.
     */
    private void showPurchaseSuccess() {
        if (activity.isDestroyed()) {
            return;
        }
        finishPurchase(true);
        Product product = findProduct(pendingSku);
        int messageRes = (product instanceof CoinProduct)
                ? R.string.coin_payment_finish
                : R.string.point_payment_finish;
        Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show();
        pendingSku = null;
    }

    /**
     * Consume failure after the reward was granted. Retry uses the shared consumeResponseListener,
     * and pendingSku is still set, so success leads to the toast.
     */
    private void showAddStarFailure(String purchaseToken) {
        if (activity.isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new ConfirmDialogBuilder(
                activity,
                "",
                activity.getString(R.string.store_failure_add_star),
                activity.getString(R.string.button_common_retry),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (billingClient == null) {
                            return;
                        }
                        showProgressFor();
                        com.android.billingclient.api.ConsumeParams consumeParams =
                                com.android.billingclient.api.ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchaseToken)
                                        .build();
                        billingClient.consumeAsync(consumeParams, consumeResponseListener);
                    }
                }
        );
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The message depends on whether the SKU is a coin product. A null or unknown SKU gives the
     * point message.
     */
    private void showAlreadyOwned(String sku) {
        if (activity.isDestroyed()) {
            return;
        }
        int messageRes = (findProduct(sku) instanceof CoinProduct)
                ? R.string.store_pbl_error_already_has_item_coin
                : R.string.store_pbl_error_already_has_item_point;

        AlertDialog dlg = new ErrorDialogBuilder(
                activity,
                CustomApplication.appContext.getString(R.string.dialog_common_title_err),
                CustomApplication.appContext.getString(messageRes),
                null
        ).create();
        // Reported before the dialog is shown; findProduct may return null here when the SKU is
        // missing or unknown.
        getCallback().onProductPurchased(findProduct(sku));
        dlg.setOnDismissListener(this::onAlreadyOwnedDismissed);
        dlg.show();
    }

    private void showUnavailableItem(String sku) {
        if (activity.isDestroyed()) {
            return;
        }
        getCallback().onProductPurchased(findProduct(sku));
        AlertDialog dlg = new ErrorDialogBuilder(
                activity,
                CustomApplication.appContext.getString(R.string.dialog_common_title_err),
                CustomApplication.appContext.getString(R.string.store_pbl_error_unavailable_item),
                null
        ).create();
        dlg.setOnDismissListener(this::onUnavailableDismissed);
        dlg.show();
    }

    /**
     * The shown message is the unknown-error text followed by the formatted response code, for
     * example code 6 appended as the argument of the error-code string.
     */
    private void showErrorCode(int responseCode) {
        if (activity.isDestroyed()) {
            return;
        }
        String msg = CustomApplication.appContext.getString(R.string.store_pbl_error_unknown)
                + CustomApplication.appContext.getString(R.string.store_pbl_error_code, responseCode);
        AlertDialog dlg = new ErrorDialogBuilder(
                activity,
                CustomApplication.appContext.getString(R.string.dialog_common_title_err),
                msg,
                null
        ).create();
        dlg.setOnDismissListener(this::onErrorDismissed);
        dlg.show();
    }

    /**
     * If the activity is gone, the pending purchase finishes as success without a notice, the same
     * as dismissing the notice would.
     */
    private void showRequiredPayment(String sku) {
        if (activity == null || activity.isDestroyed()) {
            finishPurchase(true);
            return;
        }
        int messageRes = (findProduct(sku) instanceof CoinProduct)
                ? R.string.store_pbl_success_required_payment_message_coin
                : R.string.store_pbl_success_required_payment_message_point;

        AlertDialog dlg = new ErrorDialogBuilder(
                activity,
                activity.getString(R.string.store_pbl_success_required_payment_title),
                activity.getString(messageRes),
                null
        ).create();
        dlg.setOnDismissListener(this::onRequiredPaymentDismissed);
        dlg.show();
    }

    // Loader-facing callbacks
    private void handleSendCompleted(Purchase purchase, StoreErrorCode prevErrorCode, int retryCount) {
        // Re-sends the purchase to the server unchanged; it is used by the no-response retry
        // dialog.
        processPurchase(purchase, prevErrorCode, retryCount);
    }

    private void grantItemFor(Integer updatedPointNum, Integer updatedCoinNum, String sku, Purchase purchase, String adjustEventToken, int itemPrice) {
        applyPurchaseReward(updatedPointNum, updatedCoinNum, sku, purchase, adjustEventToken, itemPrice);
    }

    private void handleResult(Integer errorCode,
                              Integer updatedPointNum,
                              Integer updatedCoinNum,
                              String sku,
                              Purchase purchase,
                              @Nullable StoreErrorCode prevErrorCode,
                              int retryCount,
                              String adjustEventToken,
                              int itemPrice) {
        // Maps the server's integer code to a StoreErrorCode, which then selects the branch below.
        StoreErrorCode resolvedErrorCode = StoreErrorCode.Companion.fromValue(errorCode);

        switch (resolvedErrorCode) {
            // Cancelled on the server side: shows the error, then on dismiss consumes if the code
            // requires it and finishes as failed.
            case CANCEL_PURCHASE: {
                StoreErrorCode cancelErrorCode = resolvedErrorCode;
                AlertDialog dlg = new ErrorDialogBuilder(
                        activity,
                        resolvedErrorCode.getErrorTitle(),
                        resolvedErrorCode.getErrorMessage(),
                        null
                ).create();
                dlg.setOnDismissListener(d -> onCancelDialogDismissed(purchase, sku, cancelErrorCode, d));
                dlg.show();
                dismissProgress();
                break;
            }
            // The purchase was already applied, so the reward path runs as if the send had
            // succeeded.
            case ALREADY_USED:
                applyPurchaseReward(updatedPointNum, updatedCoinNum, sku, purchase, adjustEventToken, itemPrice);
                break;
            // Falls through into the retry cases after replacing the code with FAILED. For
            // example, an unrecognised code is handled exactly like FAILED.
            default:
                // Unlisted codes are treated as a generic failure
                resolvedErrorCode = StoreErrorCode.FAILED;
            case NOT_EXIST_ITEM:
            case NOT_EXIST_TYPE:
            case STATUS_RESERVATION:
            case AUTH_PAYMENT_ERROR:
            case FAILED:
            case FAILED_USER_UPDATE:
            case FAILED_STAR_UPDATE:
            case FAILED_ADD_TRANSACTION_ID:
            case FAILED_SEND_SUPPORT_MESSAGE:
            case FAILED_ADD_PURCHASED_TOKEN:
            case FAILED_GOOGLE_ACCESS:
            case FAILED_RECEIPT_VALIDATION:
                // Every listed failure code, plus defaulted ones, goes through the shared retry
                // limit.
                handleRetry(purchase, sku, prevErrorCode, resolvedErrorCode, retryCount);
                break;
        }
    }

    private void handleRetry(Purchase purchase, String sku, @Nullable StoreErrorCode prevErrorCode, StoreErrorCode resolvedErrorCode, int retryCount) {
        // The retry count carries over only if the new error is in the same group as the previous
        // one; otherwise it restarts at 0.
        int nextCount = StoreErrorCode.Companion.isSameErrorGroup(prevErrorCode, resolvedErrorCode) ? retryCount : 0;
        int maxRetry = resolvedErrorCode.getMaxRetryCount();
        boolean shouldRetry;
        // A negative limit from the error code means the default of 3. For example, with a
        // negative limit and the same group, count 2 allows a retry; after it the count is 3, and
        // the next same-group error stops retrying.
        if (maxRetry >= 0) {
            shouldRetry = nextCount < maxRetry;
        } else {
            shouldRetry = nextCount < 3;
        }

        // A retry shows a non-cancelable dialog whose button re-sends with the resolved code as
        // the new prevErrorCode.
        if (shouldRetry) {
            dismissProgress();
            int nextRetry = nextCount;
            AlertDialog.Builder builder = new ConfirmDialogBuilder(
                    activity,
                    resolvedErrorCode.getErrorTitle(),
                    resolvedErrorCode.getErrorMessage(),
                    CustomApplication.appContext.getString(R.string.button_common_retry),
                    (dialog, which) -> retryPurchase(purchase, resolvedErrorCode, nextRetry, dialog, which)
            );
            builder.setCancelable(false);
            builder.show();
        } else {
            // Out of retries: the purchase is consumed if the code requires it, and then the
            // support dialog is shown.
            consumeAndThen(purchase, sku, resolvedErrorCode, () -> showSupportDialog(prevErrorCode, sku, resolvedErrorCode));
        }
    }

    /**
     * Entry point for a response that came back with an error code; it forwards everything to
     * handleResult.
     */
    private void handleSendSuccess(Integer errorCode,
                                   Integer updatedPointNum,
                                   Integer updatedCoinNum,
                                   String sku,
                                   Purchase purchase,
                                   StoreErrorCode prevErrorCode,
                                   int retryCount,
                                   String adjustEventToken,
                                   int itemPrice) {
        handleResult(errorCode, updatedPointNum, updatedCoinNum, sku, purchase, prevErrorCode, retryCount, adjustEventToken, itemPrice);
    }

    private void dismissProgressFor() {
        dismissProgress();
    }

    private void showProgressFor() {
        showProgressDialog();
    }

    private SkuDetailsResponseListener getSkuDetailsListener() {
        return skuDetailsListener;
    }

    private PurchasesResponseListener getPurchaseListener() {
        return purchaseListener;
    }

    /**
     * Posts to the main looper through the application context, so it does not depend on the
     * activity reference.
     */
    private Handler newHandler() {
        return new Handler(CustomApplication.appContext.getMainLooper());
    }

    private PurchaseCallback getCallback() {
        return callback;
    }

    /**
     * Handles the reward-path consume. On the success codes 0 or 8 it needs pendingSku; with
     * pendingSku null it only closes the progress dialog.
     */
    private void onConsumeResponse(BillingResult result, String token) {
        Logger.logMessage("Consumption finished. Purchase: " + token + ", result: " + result.getResponseCode() + ", " + result.getDebugMessage());
        // The progress dialog closes on the main thread whatever the consume result.
        new Handler(activity.getMainLooper()).post(this::dismissProgress);
        if (result.getResponseCode() == 0 || result.getResponseCode() == 8) {
            if (pendingSku == null) {
                return;
            }
            // Clears the uncompleted-purchase flag that processPurchase set, since the item was
            // both granted and consumed.
            SharedPreferences sp = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("is_purchase_uncompleted", false);
            e.apply();
            Logger.logMessage("Consumption finished\uff1asuccess.");
            new Handler(activity.getMainLooper()).post(this::showPurchaseSuccess);
            return;
        }
        Logger.logMessage("Consumption finished\uff1afailed.");
        // Other codes offer a consume retry with the same token; the granted reward is not rolled
        // back.
        new Handler(activity.getMainLooper()).post(() -> showAddStarFailure(token));
    }
}
