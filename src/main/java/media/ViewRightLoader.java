/*
 * Asks the server for the right to view one media message and maps its JSON answer to a
 * ViewRightResult. The message id is the only parameter. The answer's result and result_code pass
 * through unchanged. url, view_expiration_date and update_point_num each become null when the key
 * is missing or JSON null, since isNull is true in both cases. An empty body or any exception
 * gives result false, code 0 and all nulls.
 */
package media;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

import app.loader.BaseLoader;
import app.network.ApiClient;
import app.util2.DateUtils;

/**
 * メディアメールの閲覧権を取得するAPI
 * Buys (or confirms) the right to view a media message, which costs stars, and returns its URL.
 */
public class ViewRightLoader extends BaseLoader<ViewRightLoader.ViewRightResult> {

    public static class ViewRightResult {
        public boolean result;
        /** 201 right already held, 401 not found, 402 expired, 403 user left, 404 star shortage, 500 internal. */
        public int resultCode;
        public String mediaUrl;
        /**
         * Parsed from the answer's Tokyo-time string by DateUtils; null when the answer has no
         * expiry.
         */
        public Date viewExpirationDate;
        /** The user's stars after the purchase; null when the answer has none. */
        public Integer updatePointNum;

        public ViewRightResult(boolean result, int resultCode, String mediaUrl, Date viewExpirationDate, Integer updatePointNum) {
            this.result = result;
            this.resultCode = resultCode;
            this.mediaUrl = mediaUrl;
            this.viewExpirationDate = viewExpirationDate;
            this.updatePointNum = updatePointNum;
        }
    }

    /**
     * Id of the media message whose viewing right is requested, sent as message_id.
     */
    private final long messageId;

    public ViewRightLoader(Context context, long messageId) {
        super(context);
        this.messageId = messageId;
    }

    @Override
    public ViewRightResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("message_id", String.valueOf(messageId)));
            String responseText = ApiClient.post("media/get_view_right/", params, getContext());
            if (TextUtils.isEmpty(responseText)) return new ViewRightResult(false, 0, null, null, null);

            JSONObject response = new JSONObject(responseText);
            // Every field is read whatever result says, so a refusal such as code 201 or 404 can
            // still carry a url or a star count.
            return new ViewRightResult(response.getBoolean("result"), response.optInt("result_code", 0),
                    response.isNull("url") ? null : response.getString("url"),
                    response.isNull("view_expiration_date") ? null : DateUtils.parseTokyoDateTime(response.getString("view_expiration_date")),
                    response.isNull("update_point_num") ? null : Integer.valueOf(response.getInt("update_point_num")));
        } catch (Exception e) {
            // Any failure, including a missing "result" key, gives result false with code 0, so it
            // cannot be told apart from an empty answer.
            return new ViewRightResult(false, 0, null, null, null);
        }
    }
}
