/*
 * Sends the outcome report of a call to the server together with the device's OS release, model
 * name and SIM operator code. It uses the form-post variant of ApiClient with the API version
 * chosen by the caller. parseResponse only checks that the reply is JSON with a boolean "result".
 */
package app.loader;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

/**
 * 通話結果送信ロード
 */
public class CallPhoneReportLoader extends BaseLoader<CallPhoneReportLoader.ReportResult> {
    private Long callPhoneId;
    private String report;
    private Integer apiVersion;

    public class ReportResult {
        public boolean success;

        public ReportResult(boolean success, boolean result) {
            this.success = success;
        }
    }

    public CallPhoneReportLoader(Context context, Long callPhoneId, String report, Integer apiVersion) {
        super(context);
        this.callPhoneId = callPhoneId;
        this.report = report;
        this.apiVersion = apiVersion;
    }

    /**
     * success is true whenever the body parses and holds a boolean "result", whatever that boolean
     * is. A parse error or missing key gives false.
     */
    private ReportResult parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            return new ReportResult(true, json.getBoolean("result"));

        } catch (Exception e) {
            e.printStackTrace();
            return new ReportResult(false, false);
        }
    }

    /**
     * callPhoneId must be non-null, since toString is called on it outside any try.
     */
    @Override
    public ReportResult loadInBackground() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("call_phone_id", this.callPhoneId.toString()));
        params.add(new BasicNameValuePair("report", this.report));

        Context context = getContext();
        // The SIM operator string comes from the TELEPHONY_SERVICE manager and is sent as
        // "carrier".
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        params.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("device", Build.MODEL));
        params.add(new BasicNameValuePair("carrier", manager.getSimOperator()));

        String response = ApiClient.postForm("call_phone/send_call_phone_report", params, getContext(), this.apiVersion);
        return parseResponse(response);
    }
}
