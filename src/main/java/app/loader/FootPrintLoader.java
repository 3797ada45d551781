package app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

/**
 * 足あとを残すAPI
 */
public class FootPrintLoader extends BaseLoader<FootPrintLoader.Result> {

    /**
     * The success flag is not stored, so callers cannot tell success from failure.
     */
    public class Result {
        public Result(boolean succeeded){
        }
    }

    private Long targetUserId;

    public FootPrintLoader(Context context, Long targetUserId) {
        super(context);
        this.targetUserId = targetUserId;
    }

    private Result parseResponse(String responceText){
        try {
            JSONObject responseJson = new JSONObject(responceText);
            boolean result = responseJson.getBoolean("result");

            return new Result(result);
        } catch (Exception e){
            e.printStackTrace();
            return new Result(false);
        }
    }

    @Override
    public Result loadInBackground() {
        List<NameValuePair> args = new ArrayList<>();
        // Throws NullPointerException if targetUserId is null; nothing here catches it.
        args.add(new BasicNameValuePair("to_id", targetUserId.toString()));
        String responseText = ApiClient.post("foot_print/add_foot_print/", args, getContext());
        // A null response makes the JSONObject constructor throw, caught in parseResponse.
        return parseResponse(responseText);
    }
}
