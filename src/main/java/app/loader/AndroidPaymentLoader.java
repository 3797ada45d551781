/*
 * Sends a Google Play purchase (product id, purchase token and developer payload) to the server's
 * payment endpoint and turns the JSON reply into a Result. loadInBackground posts the three values
 * held since construction, and parseResponse maps the reply. A missing result key or any failure
 * gives responded false. A false result gives responded true with the error code. A true result
 * succeeds only for type 1 (points) or type 2 (coins).
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

/**
 * プロダクトコードを送信するAPI
 */
public class AndroidPaymentLoader extends BaseLoader<AndroidPaymentLoader.Result> {

    /**
     * succeeded is true only for an accepted purchase of type 1 or 2. responded tells whether the
     * server answered with a result key at all, so succeeded false with responded true means the
     * server turned the purchase down.
     */
    public class Result {
        public boolean succeeded;
        public Integer errorCode;
        public boolean responded;
        public Integer updatedPointNum;
        public Integer updatedCoinNum;
        public String adjustEventToken;
        public int price;

        public Result(boolean succeeded,
                      Integer errorCode,
                      boolean responded,
                      Integer type, // 使っていない
                      Integer updatedPointNum,
                      Integer updatedCoinNum,
                      String adjustEventToken,
                      int price
        ) {
            this.succeeded = succeeded;
            this.errorCode = errorCode;
            this.responded = responded;
            this.updatedPointNum = updatedPointNum;
            this.updatedCoinNum = updatedCoinNum;
            this.adjustEventToken = adjustEventToken;
            this.price = price;
        }
    }

    private String productId;
    private String purchaseToken;
    private String developerPayload;

    /**
     * The signature argument is stored and sent as purchase_token, and signData is sent as
     * developer_payload.
     */
    public AndroidPaymentLoader(Context context, String productId, String signature, String signData) {
        super(context);
        this.productId     = productId;
        this.purchaseToken = signature;
        this.developerPayload   = signData;
    }

    private Result parseResponse(String responseText) {
        try {
            JSONObject json = new JSONObject(responseText);
            // A reply without a result key is treated as no answer: responded false, price 0.
            if (!json.has("result")) return new Result(false, null, false, null, null, null, null, 0);

            Integer errorCode = null;
            if (json.has("error_code")) {
                errorCode = json.getInt("error_code");
            }
            String adjustEventToken = null;
            if (json.has("adjust_event_token")) {
                adjustEventToken = json.getString("adjust_event_token");
            }
            // error_code, adjust_event_token and price are read before the result flag, so a
            // rejected purchase still reports them.
            int price = 0;
            if (json.has("price")) {
                price = json.getInt("price");
            }
            boolean result = json.getBoolean("result");
            if (!result) {
                return new Result(false, errorCode, true, null, null, null, adjustEventToken, price);
            }

            // A missing type becomes -1 and falls to the final branch, so {"result":true} alone
            // gives succeeded false with responded true.
            int type;
            if (json.has("type"))
                type = json.getInt("type");
            else
                type = -1;

            if (type == 1) {
                // getInt throws when updated_point_num is absent, and the catch below then reports
                // responded false. The same holds for updated_coin_num on type 2.
                int updatedPointNum = json.getInt("updated_point_num");
                return new Result(true, errorCode, true, type, updatedPointNum, null, adjustEventToken, price);
            } else if (type == 2) {
                int updatedCoinNum = json.getInt("updated_coin_num");
                return new Result(true, errorCode, true, type, null, updatedCoinNum, adjustEventToken, price);
            }else {
                return new Result(false, errorCode, true, null, null, null, adjustEventToken, price);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result(false, null, false, null, null, null, null, 0);
        }
    }

    @Override
    public Result loadInBackground() {
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("google_play_product_id", productId));
            params.add(new BasicNameValuePair("purchase_token", purchaseToken));
            params.add(new BasicNameValuePair("developer_payload", developerPayload));

            String responseText = ApiClient.post("product/send_android_payment/", params, getContext());
            // A null or empty body counts as no answer, giving the same Result as a parse failure.
            if (TextUtils.isEmpty(responseText)) return new Result(false, null, false, null, null, null, null, 0);

            return parseResponse(responseText);
        } catch (Exception e) {
            return new Result(false, null, false, null, null, null, null, 0);
        }
    }
}
