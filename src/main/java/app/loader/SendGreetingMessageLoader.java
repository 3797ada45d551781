/*
 * Sends a greeting message to one user and keeps the local greeting bookkeeping on
 * PointShortageDialog.companion in step with the server. loadInBackground first checks the local
 * limit and returns a blocked result without any request. It then validates toId, posts it, and
 * lets parseResponse classify the reply. Only a reply with "result" true and no "error_code"
 * counts the greeting and stores its date. The limit consulted here is the threshold that
 * ServerInfoLoader writes to the same companion.
 */
package app.loader;

import android.content.Context;

import java.security.InvalidParameterException;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import mail.MailMessage;
import app.network.ApiClient;
import kotlin.collections.CollectionsKt;
import app.util.PointShortageDialog;

/**
 * 挨拶メッセージ送信ロード
 */
public final class SendGreetingMessageLoader extends BaseLoader<SendGreetingMessageLoader.SendGreetingResult> {
    /**
     * Immutable outcome. blocked is true only for the local-limit case, errorCode is set only when
     * the server sent one, and pointNum only when a successful reply had a Message.
     */
    public static final class SendGreetingResult {
        private final boolean success;
        private final boolean blocked;
        private final Integer pointNum;
        private final Integer errorCode;

        public SendGreetingResult(boolean success, boolean blocked, Integer pointNum, MailMessage message, Integer errorCode) {
            this.success = success;
            this.blocked = blocked;
            this.pointNum = pointNum;
            this.errorCode = errorCode;
        }

        public final Integer getErrorCode() {
            return this.errorCode;
        }

        public final Integer getPointNum() {
            return this.pointNum;
        }

        public final boolean isSuccess() {
            return this.success;
        }

        public final boolean isBlocked() {
            return this.blocked;
        }
    }

    private final Long toId;
    /**
     * Taken when the loader is constructed, so the saved greeting date is the creation time rather
     * than the time the reply arrives.
     */
    private final Date createdAt;

    public SendGreetingMessageLoader(Context context, Long toId) {
        super(context);
        this.toId = toId;
        this.createdAt = new Date();
    }

    private final SendGreetingResult parseResponse(String param) {
        try {
            JSONObject json = new JSONObject(param);
            // An error_code takes precedence. For example, a reply holding both "result": true and
            // "error_code": 3 yields failure with errorCode 3 and no counting.
            if (json.has("error_code")) {
                return new SendGreetingResult(false, false, null, null, json.getInt("error_code"));
            }
            boolean result = json.optBoolean("result", false);
            if (!result) {
                return new SendGreetingResult(false, false, null, null, null);
            }
            PointShortageDialog.Companion sessionStore = PointShortageDialog.companion;
            // Count and date are updated before the optional Message is read, so a success without
            // a Message is still counted.
            sessionStore.incrementGreetingCount();
            sessionStore.saveLastGreetingDate(this.createdAt);
            JSONObject jsonObj = (json.isNull("Message") ? null : json.getJSONObject("Message"));
            if (jsonObj != null) {
                MailMessage message = MailMessage.fromJson(jsonObj);
                // pointNum is read only in this branch, so a point_num sent without a Message is
                // ignored.
                Integer pointNum = (!json.isNull("point_num") ? Integer.valueOf(json.getInt("point_num")) : null);
                return new SendGreetingResult(result, false, pointNum, message, null);
            }
            return new SendGreetingResult(result, false, null, null, null);
        } catch (Exception e) {
            return new SendGreetingResult(false, false, null, null, null);
        }
    }

    @Override
    public SendGreetingResult loadInBackground() {
        try {
            if (PointShortageDialog.companion.isGreetingLimitReached()) {
                return new SendGreetingResult(false, true, null, null, null);
            }
            Long toId = this.toId;
            // Zero passes this check. Null or negative ids throw, and the catch below turns that
            // into a plain failure.
            if (toId == null || toId < 0L) {
                throw new InvalidParameterException("toId is null or negative.");
            }
            String response = ApiClient.post("chat/send_greeting_message", CollectionsKt.arrayListOf(new NameValuePair[] { new BasicNameValuePair("to_id", String.valueOf(this.toId.longValue())) }), getContext());
            return (response == null) || response.length() == 0 ? new SendGreetingResult(false, false, null, null, null) : parseResponse(response);
        } catch (Exception e) {
            return new SendGreetingResult(false, false, null, null, null);
        }
    }
}
