/*
 * Sends the user's VoIP push setting to push/update_voip_push_permission/: a permission flag of 1
 * or 0, plus an optional device token and receive window. Before sending, the start hour is
 * clamped to 0–23 and the end hour to 1–24. The reply's "result" flag becomes the outcome. The
 * request uses CustomApplication.appContext rather than the loader's own context.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.garlero.util.app.CustomApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

public class UpdatePushPermissionLoader extends BaseLoader<UpdatePushPermissionLoader.UpdatePushPermissionResult> {

    /**
     * Declared static, unlike the other result types in this package, so it can be built without a
     * loader instance.
     */
    public static class UpdatePushPermissionResult {
        public boolean success;

        public UpdatePushPermissionResult(boolean success) {
            this.success = success;
        }
    }

    private boolean permitted;
    private String deviceToken;
    private Integer startHour;
    private Integer endHour;

    public UpdatePushPermissionLoader(Context context, boolean permitted, String deviceToken, Integer startHour, Integer endHour) {
        super(context);
        this.permitted = permitted;
        this.deviceToken = deviceToken;
        this.startHour = startHour;
        this.endHour = endHour;
    }

    private UpdatePushPermissionResult parseResult(String result) {
        try {
            JSONObject r = new JSONObject(result);
            boolean res = r.getBoolean("result");

            return new UpdatePushPermissionResult(res);
        } catch (Exception e) {
            return new UpdatePushPermissionResult(false);
        }
    }

    @Override
    public UpdatePushPermissionResult loadInBackground() {
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

        pairs.add(new BasicNameValuePair("permission", permitted ? "1" : "0"));

        if (deviceToken != null) {
            pairs.add(new BasicNameValuePair("device_token", deviceToken));
        }
        if (startHour != null) {
            // Clamping writes back into the field, so a rerun of the loader sends the clamped
            // value. For example, -3 becomes 0 and 30 becomes 23.
            if (startHour < 0) {
                startHour = 0;
            }
            if (startHour > 23) {
                startHour = 23;
            }
            pairs.add(new BasicNameValuePair("start_hour", startHour.toString()));
        }
        if (endHour != null) {
            // The end hour is clamped to 1..24, so it always lies after hour 0: 0 becomes 1 and 25
            // becomes 24.
            if (endHour < 1) {
                endHour = 1;
            }
            if (endHour > 24) {
                endHour = 24;
            }
            pairs.add(new BasicNameValuePair("end_hour", endHour.toString()));
        }

        String result = ApiClient.post("push/update_voip_push_permission/", pairs, CustomApplication.appContext);

        if (TextUtils.isEmpty(result)) {
            return new UpdatePushPermissionResult(false);
        }

        return parseResult(result);
    }
}
