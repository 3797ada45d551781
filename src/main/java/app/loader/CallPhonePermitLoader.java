/*
 * Fetches whether a given user permits voice calls and video calls, posting the id as "user_id" to
 * call_phone/get_user_permit. parseResult accepts each permit flag as either a JSON boolean or a
 * number, and reports false when the key is absent or null. A false "result" or any parse
 * exception gives all three flags false.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient;

public class CallPhonePermitLoader extends BaseLoader<CallPhonePermitLoader.CallPhonePermitResult> {

    public class CallPhonePermitResult {
        public boolean success;
        public boolean callPhonePermit;
        public boolean videoCallPermit;

        public CallPhonePermitResult(boolean success, boolean callPhonePermit, boolean videoCallPermit) {
            this.success = success;
            this.callPhonePermit = callPhonePermit;
            this.videoCallPermit = videoCallPermit;
        }
    }

    private Long userId;

    public CallPhonePermitLoader(Context context, Long userId) {
        super(context);
        this.userId = userId;
    }

    private CallPhonePermitResult parseResult(String source) {
        try {
            JSONObject json = new JSONObject(source);

            boolean res = json.getBoolean("result");
            if (!res) {
                return new CallPhonePermitResult(false, false, false);
            }
            boolean callPhonePermit = false;
            // isNull is true both for a missing key and for JSON null, so either case leaves the
            // permit false without throwing.
            if (!json.isNull("call_phone_permit")) {
                try {
                    // If the value isn't a boolean, getBoolean throws JSONException and the
                    // numeric fallback applies: 1 or 2 means permitted, 0 or -1 does not. A value
                    // that getInt can't read as a number throws out to the outer catch.
                    callPhonePermit = json.getBoolean("call_phone_permit");
                } catch (JSONException e) {
                    // 数値で返された場合は0より大きければ許可とする
                    callPhonePermit = json.getInt("call_phone_permit") > 0;
                }
            }

            boolean videoCallPermit = false;
            if (!json.isNull("video_call_permit")) {
                try {
                    videoCallPermit = json.getBoolean("video_call_permit");
                } catch (JSONException e) {
                    // 数値で返された場合は0より大きければ許可とする
                    videoCallPermit = json.getInt("video_call_permit") > 0;
                }
            }
            return new CallPhonePermitResult(true, callPhonePermit, videoCallPermit);
        } catch (Exception e) {
            e.printStackTrace();
            return new CallPhonePermitResult(false, false, false);
        }
    }

    @Override
    public CallPhonePermitResult loadInBackground() {
        ArrayList<NameValuePair> pairs = new ArrayList<>();

        // userId must be non-null here, because toString is called on it directly.
        pairs.add(new BasicNameValuePair("user_id", userId.toString()));

        String getString = ApiClient.post("call_phone/get_user_permit", pairs, getContext());

        CallPhonePermitResult result = parseResult(getString);

        return result;
    }
}
