/*
 * Starts an outgoing call by posting the partner id and call type, then reads back the call's
 * server id, the zenlevikApiKey, a timeout in seconds and a retry limit. parseResponse produces a
 * CallPhoneResult in three shapes. Success carries the full data. A refusal carries the server's
 * error code with zeroed fields. An unreadable body gives errorCode -1 with zeroed fields.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.model3.CallPhoneType;
import app.network.ApiClient;

/**
 * 発信リクエストロード
 */
public class CallPhoneLoader extends BaseLoader<CallPhoneLoader.CallPhoneResult> {
    private Long toId;
    private CallPhoneType callType;

    /**
     * Static nested, so it can be built without a loader instance. When success is false, only
     * errorCode carries information.
     */
    public static class CallPhoneResult {
        public boolean success;
        public int errorCode;
        public long callPhoneId;
        public String zenlevikApiKey;
        public int timeoutSeconds;
        public int retryLimit;
        public static class PartnerData {
        }

        public CallPhoneResult(boolean success, int errorCode, long callPhoneId, String zenlevikApiKey, int timeoutSeconds, int retryLimit, PartnerData partnerData) {
            this.success = success;
            this.errorCode = errorCode;
            this.callPhoneId = callPhoneId;
            this.zenlevikApiKey = zenlevikApiKey;
            this.timeoutSeconds = timeoutSeconds;
            this.retryLimit = retryLimit;
        }
    }

    public CallPhoneLoader(Context context, Long toId, CallPhoneType callType) {
        super(context);
        this.toId = toId;
        this.callType = callType;
    }

    private CallPhoneResult parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean result = json.getBoolean("result");
            // -1 stands for "no code given" and is kept when error_code is absent or null.
            int errorCode = -1;
            if (!json.isNull("error_code")) {
                errorCode = json.getInt("error_code");
            }
            if (!result)
                return new CallPhoneResult(result, errorCode, 0, null, 0, 0, null);

            // All four keys are read with strict getters, so a successful response missing any of
            // them drops into the catch and is reported as a failure with code -1.
            long callPhoneId = json.getLong("id");
            String zenlevikApiKey = json.getString("zenlevik_api_key");
            int timeoutSeconds = json.getInt("timeout_seconds");
            int retryLimit = json.getInt("retry_limit_num");
            CallPhoneResult.PartnerData partnerData = new CallPhoneResult.PartnerData();
            // PartnerData は取得のみで、内容は使用しない
            if (!json.isNull("PartnerData")) {
                // The read still makes a PartnerData value that is not an object throw, which
                // turns the whole call into a failure.
                json.getJSONObject("PartnerData");
            }

            return new CallPhoneResult(result, errorCode, callPhoneId, zenlevikApiKey, timeoutSeconds, retryLimit, partnerData);

        } catch (Exception e) {
            e.printStackTrace();
            return new CallPhoneResult(false, -1, 0, null, 0, 0, null);
        }
    }

    /**
     * toId and callType are dereferenced outside any try, so both must be non-null. An empty or
     * malformed response is handled by parseResponse's catch.
     */
    @Override
    public CallPhoneResult loadInBackground() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("to_id", this.toId.toString()));
        params.add(new BasicNameValuePair("type", String.valueOf(this.callType.getValue())));
        String response = ApiClient.post("call_phone/call_phone/", params, getContext());
        return parseResponse(response);
    }
}
