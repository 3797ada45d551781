/*
 * Sends a request to leave the app, with an optional reason code and detail text, as a JSON body.
 * It reports whether the server returned result true. Any exception, empty reply or missing result
 * flag gives Result(false).
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient;
import text.StringUtils;

/**
 * アプリを退会するAPI
 */
public class LeaveRequestLoader extends BaseLoader<LeaveRequestLoader.Result> {

    public class Result{
        public boolean succeeded;
        public Result(boolean succeeded){
            this.succeeded = succeeded;
        }
    }

    private Integer leaveReason;
    private String leaveReasonDetail;

    /**
     * Without arguments neither leave_reason nor leave_reason_detail is sent, so the body is an
     * empty JSON object.
     */
    public LeaveRequestLoader(Context context){
        this(context, null, "");
    }

    public LeaveRequestLoader(Context context, Integer leaveReason, String leaveReasonDetail) {
        super(context);
        this.leaveReason = leaveReason;
        this.leaveReasonDetail = leaveReasonDetail;
    }

    /**
     * getBoolean throws when result is missing, and that case also ends as Result(false).
     */
    private Result parseResponse(String responseText){
        try{
            JSONObject responseJson = new JSONObject(responseText);
            if(!responseJson.getBoolean("result")) return new Result(false);

            return new Result(true);
        } catch (Exception e) {
            return new Result(false);
        }
    }

    @Override
    public Result loadInBackground() {
        try {
            JSONObject requestJson = new JSONObject();
            // The single reason code is sent wrapped in a one-element JSON array.
            if (leaveReason != null) {
                List<Integer> leaveReasonList = new ArrayList<>();
                leaveReasonList.add(leaveReason);
                requestJson.put("leave_reason", new JSONArray(leaveReasonList));
            }
            if (!StringUtils.isEmpty(leaveReasonDetail)) requestJson.put("leave_reason_detail", leaveReasonDetail);
            // This request goes through postJson and passes no Context, unlike the form posts in
            // the other loaders.
            String responceText = ApiClient.postJson("user/leave/", requestJson);
            if (StringUtils.isEmpty(responceText)) return new Result(false);

            return parseResponse(responceText);
        } catch (Exception e){
            return new Result(false);
        }
    }
}
