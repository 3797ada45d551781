/*
 * Posts the media id and the partner's id to the send endpoint and builds a SendMediaResult from
 * the JSON answer. result_code and update_point_num are read before result is checked, so a
 * refused send still passes on the server's code and star count. Only a successful answer carries
 * the sent message. An empty answer or an exception gives false, code 0, stars -1 and no message.
 */
package media;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;

import app.loader.BaseLoader;
import app.network.ApiClient;
import mail.MailMessage;

/**
 * メディアメールを送信するAPI
 * Sends an uploaded (or kept) media to a partner as a media message, which costs stars.
 */
public class SendMediaLoader extends BaseLoader<SendMediaLoader.SendMediaResult> {

    public static class SendMediaResult {
        public boolean result;
        /** 400 media not found, 401 star shortage, 403 partner left, 500 internal. */
        public int resultCode;
        /** The user's stars after sending; -1 when the answer has none. */
        public int updatePointNum;
        public MailMessage message;

        public SendMediaResult(boolean result, int resultCode, int updatePointNum, MailMessage message) {
            this.result = result;
            this.resultCode = resultCode;
            this.updatePointNum = updatePointNum;
            this.message = message;
        }
    }

    private final long mediaId;
    private final long toId;

    public SendMediaLoader(Context context, long mediaId, long toId) {
        super(context);
        this.mediaId = mediaId;
        this.toId = toId;
    }

    @Override
    public SendMediaResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("media_id", String.valueOf(mediaId)));
            params.add(new BasicNameValuePair("to_id", String.valueOf(toId)));
            String responseText = ApiClient.post("media/send_media_message/", params, getContext());
            // No answer: code 0 and -1 stars, the same values the catch below returns.
            if (TextUtils.isEmpty(responseText)) return new SendMediaResult(false, 0, -1, null);

            JSONObject response = new JSONObject(responseText);
            int resultCode = response.optInt("result_code", 0);
            int pointNum = response.optInt("update_point_num", -1);
            // A refusal such as 401 star shortage still reports any star count the server sent.
            if (!response.getBoolean("result")) return new SendMediaResult(false, resultCode, pointNum, null);
            // MailMessage.fromJson returns null when id, from_id, to_id or type is missing, so
            // result can be true with a null message. A missing Message key throws and ends in the
            // catch as a failure.
            return new SendMediaResult(true, resultCode, pointNum, MailMessage.fromJson(response.getJSONObject("Message")));
        } catch (Exception e) {
            return new SendMediaResult(false, 0, -1, null);
        }
    }
}
