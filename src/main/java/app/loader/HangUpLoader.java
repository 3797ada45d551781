/*
 * Tells the server to end the call identified by callPhoneId and passes the server's boolean
 * "result" straight through as success.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

/**
 * hang up ロード
 */
public class HangUpLoader extends BaseLoader<HangUpLoader.HangUpResult> {
    private Long callPhoneId;

    public class HangUpResult {
        public boolean success;

        public HangUpResult(boolean success) {
            this.success = success;
        }
    }

    public HangUpLoader(Context context, Long callPhoneId) {
        super(context);
        this.callPhoneId = callPhoneId;
    }

    /**
     * A body that is empty, not JSON, or lacks a boolean "result" gives success false after the
     * stack trace is printed.
     */
    private HangUpResult parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            return new HangUpResult(json.getBoolean("result"));

        } catch (Exception e) {
            e.printStackTrace();
            return new HangUpResult(false);
        }
    }

    /**
     * callPhoneId must be non-null, since it is converted with toString outside any try.
     */
    @Override
    public HangUpResult loadInBackground() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("call_phone_id", this.callPhoneId.toString()));
        String response = ApiClient.post("call_phone/hang_up/", params, getContext());
        return parseResponse(response);
    }
}
