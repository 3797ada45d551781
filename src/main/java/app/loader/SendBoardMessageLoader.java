/*
 * Posts a non-empty message to the board send endpoint and returns a success flag together with
 * the server's error code. An empty or null message is rejected before any request. That
 * rejection, an empty reply and any exception each yield success false with error code -1.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

public class SendBoardMessageLoader extends BaseLoader<SendBoardMessageLoader.SendBoardMessageResult> {
    private String message;

    public class SendBoardMessageResult {
        public int errorCode;
        public boolean success;

        public SendBoardMessageResult(boolean success, int errorCode) {
            this.success = success;
            this.errorCode = errorCode;
        }
    }

    public SendBoardMessageLoader(Context context, String message) {
        super(context);
        this.message = message;
    }

    private SendBoardMessageResult parseResponse(String json) {
        try {
            JSONObject jsonResult = new JSONObject(json);
            // Read before the "result" check so that a failing reply still reports its code; it
            // defaults to -1 when the field is absent.
            int errorCode = jsonResult.optInt("error_code", -1);
            // Without "result" the reply is a failure that keeps the parsed code, e.g.
            // {"error_code":3} gives success false with errorCode 3.
            if (!jsonResult.has("result")) {
                return new SendBoardMessageResult(false, errorCode);
            }

            Boolean success = Boolean.valueOf(jsonResult.getBoolean("result"));
            return new SendBoardMessageResult(success.booleanValue(), errorCode);
        } catch (Exception e) {
            return new SendBoardMessageResult(false, -1);
        }
    }

    @Override
    public SendBoardMessageResult loadInBackground() {
        try {
            ArrayList<NameValuePair> parameters = new ArrayList();
            if (!TextUtils.isEmpty(this.message)) {
                parameters.add(new BasicNameValuePair("message", this.message));
                String json = ApiClient.post("board/send_board_message/", parameters, getContext());
                if (TextUtils.isEmpty(json)) {
                    return new SendBoardMessageResult(false, -1);
                }
                return parseResponse(json);
            }
            // Reached only for an empty message; the catch turns it into success false with -1.
            throw new InvalidParameterException("message is empty.");
        } catch (Exception e) {
            return new SendBoardMessageResult(false, -1);
        }
    }
}
