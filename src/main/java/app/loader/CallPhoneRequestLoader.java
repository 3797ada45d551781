/*
 * Posts a call request to a partner through the chat endpoint and reports whether the server
 * accepted it. Acceptance needs both "result" true and a "Message" object that
 * MailMessage.fromJson turns into a non-null message. Every other outcome, including parse errors,
 * gives success false.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import mail.MailMessage;
import app.model3.CallPhoneType;
import app.network.ApiClient;

/** 通話リクエスト送信ロード */
public class CallPhoneRequestLoader extends BaseLoader<CallPhoneRequestLoader.SendCallPhoneResult> {
    private Long toId;
    private CallPhoneType callType;

    public class SendCallPhoneResult {
        public boolean success;
        public SendCallPhoneResult(boolean success, String callPhoneId) {
            this.success = success;
        }
    }

    public CallPhoneRequestLoader(Context context, Long toId, CallPhoneType callType) {
        super(context);
        this.toId = toId;
        this.callType = callType;
    }

    private SendCallPhoneResult parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean result = json.getBoolean("result");
            if (!result)
                return new SendCallPhoneResult(false, null);

            // getJSONObject throws when "Message" is absent or not an object, and the catch turns
            // that into failure.
            MailMessage message = MailMessage.fromJson(json.getJSONObject("Message"));
            if (message == null)
                return new SendCallPhoneResult(false, null);

            // getText(null) is still evaluated here, so an exception from it also yields failure.
            return new SendCallPhoneResult(true, message.getText(null));

        } catch (Exception e) {
            e.printStackTrace();
            return new SendCallPhoneResult(false, null);
        }
    }

    /**
     * toId and callType must be non-null, as both are dereferenced before any exception handling.
     */
    @Override
    public SendCallPhoneResult loadInBackground() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("to_id", this.toId.toString()));
        params.add(new BasicNameValuePair("type", String.valueOf(this.callType.getValue())));
        String response = ApiClient.post("chat/send_call_phone_request", params, getContext());
        return parseResponse(response);
    }
}
