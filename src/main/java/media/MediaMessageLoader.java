/*
 * Posts the message id to the media URL endpoint in the background and turns the JSON answer into
 * a MediaMessageResult. An empty answer and any exception both give result false, code 0, and no
 * URL or date. Code 0 is what separates these failures from the server's own error codes.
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
 * メディアメールのURLを取得するAPI
 * Asks for the URL of a media message the user already has the right to view.
 */
public class MediaMessageLoader extends BaseLoader<MediaMessageLoader.MediaMessageResult> {

    public static class MediaMessageResult {
        public boolean result;
        /** 401 not found, 402 expired, 403 user left, 405 no view right, 500 internal. */
        public int resultCode;
        public String mediaUrl;
        public Date viewExpirationDate;

        public MediaMessageResult(boolean result, int resultCode, String mediaUrl, Date viewExpirationDate) {
            this.result = result;
            this.resultCode = resultCode;
            this.mediaUrl = mediaUrl;
            this.viewExpirationDate = viewExpirationDate;
        }
    }

    private final long messageId;

    public MediaMessageLoader(Context context, long messageId) {
        super(context);
        this.messageId = messageId;
    }

    @Override
    public MediaMessageResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("message_id", String.valueOf(messageId)));
            String responseText = ApiClient.post("media/get_media_url/", params, getContext());
            // An empty body means no answer came back. Code 0 matches none of the server codes
            // listed on resultCode.
            if (TextUtils.isEmpty(responseText)) return new MediaMessageResult(false, 0, null, null);

            JSONObject response = new JSONObject(responseText);
            // A missing result key throws into the catch, while result_code defaults to 0. isNull
            // is true for an absent key as well as a JSON null, so a missing url or
            // view_expiration_date becomes null rather than an error.
            return new MediaMessageResult(response.getBoolean("result"), response.optInt("result_code", 0),
                    response.isNull("url") ? null : response.getString("url"),
                    response.isNull("view_expiration_date") ? null : DateUtils.parseTokyoDateTime(response.getString("view_expiration_date")));
        } catch (Exception e) {
            return new MediaMessageResult(false, 0, null, null);
        }
    }
}
