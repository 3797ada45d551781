// Stand-in for Google Play's billing service (the Play Store app that Play Billing's client binds to;
// Robolectric's device has none), as the app's BillingClient calls it: a Robolectric shadow of the
// client that connects, answers SKU details for exactly the product ids asked for, ends every
// billing flow unpaid (the user cancelled) unless a test's own payNextFlow() call said the next one
// is paid, lists the paid purchases until they are consumed and consumes them. Answers come on the
// main thread, as the client's do. Play's record of paid orders answers the API stand-in's receipt
// check (orderProduct). Registered in robolectric.properties.
package playbilling;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class ShadowBillingClientImpl {

    /** Paid orders by purchase token, and those of them not consumed yet: Play's records, which last as
     *  long as the process, as an account's outlast an app. */
    private static final Map<String, Purchase> orders = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean nextFlowPaid;

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;

    /** A test's own call: the next billing flow is paid. */
    public static synchronized void payNextFlow() {
        nextFlowPaid = true;
    }

    /** The product a paid order's purchase token bought, or null: Play's answer to a server's receipt check. */
    public static synchronized String orderProduct(String purchaseToken) {
        Purchase order = orders.get(purchaseToken);
        return order == null ? null : order.getSkus().get(0);
    }

    // The constructor that BillingClient.Builder's build() leads to (its last parameter's type has only the
    // library's unnamed name); only the listener for purchase updates is kept.
    @Implementation
    protected void __constructor__(Context context, boolean pendingPurchases, PurchasesUpdatedListener listener,
                                   String version, String unused, @ClassName("com.android.billingclient.api.zzc") Object alternative) {
        this.listener = listener;
    }

    @Implementation
    protected void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    /**
     * Nothing is closed here, so later calls still answer OK; Play Billing's client answers
     * SERVICE_DISCONNECTED after this.
     */
    @Implementation
    protected void endConnection() {
    }

    @Implementation
    protected void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) throws JSONException {
        // The app reads only each product's id from the details; its prices come from its own server.
        List<SkuDetails> details = new ArrayList<>();
        // Every id asked for gets details here, with no title or price; Play answers only for
        // products it knows.
        for (String id : params.getSkusList()) {
            details.add(new SkuDetails(new JSONObject().put("productId", id).put("type", params.getSkuType()).toString()));
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) throws JSONException {
        Purchase paid = null;
        synchronized (ShadowBillingClientImpl.class) {
            if (nextFlowPaid) {
                nextFlowPaid = false;
                // zze(): the params' own list of the SkuDetails set on them, which the real client reads too
                String sku = ((SkuDetails) params.zze().get(0)).getSku();
                String token = UUID.randomUUID().toString();
                paid = new Purchase(new JSONObject().put("orderId", "GPA." + (orders.size() + 1)).put("packageName", activity.getPackageName())
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", token).put("quantity", 1).put("acknowledged", false).toString(), "");
                orders.put(token, paid);
                owned.put(token, paid);
            }
        }
        List<Purchase> purchases = paid == null ? null : Collections.singletonList(paid);
        BillingResult answer = result(paid == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        main.post(() -> listener.onPurchasesUpdated(answer, purchases));
        return result(BillingResponseCode.OK);
    }

    @Implementation
    protected void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        List<Purchase> list;
        synchronized (ShadowBillingClientImpl.class) {
            // The type asked for is ignored and every unconsumed purchase is listed; Play lists
            // only purchases of that type.
            list = new ArrayList<>(owned.values());
        }
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    @Implementation
    protected void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean consumed;
        synchronized (ShadowBillingClientImpl.class) {
            consumed = owned.remove(params.getPurchaseToken()) != null;
        }
        BillingResult answer = result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> consumeListener.onConsumeResponse(answer, params.getPurchaseToken()));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
