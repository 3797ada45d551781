/*
 * Sends one stamp to a recipient and turns the server's JSON reply into a SendStampResult. The
 * constructor fixes the recipient and stamp ids, and loadInBackground posts them to the send
 * endpoint. It returns the shared EMPTY result on a null or empty reply or on any exception;
 * otherwise parseResponse builds the result. SendStampResult is an immutable value with the
 * success flag, the result code, an optional sent message and an optional updated point count.
 */
package stamps;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import app.loader.BaseLoader;
import mail.MailMessage;
import app.network.ApiClient;
import kotlin.collections.CollectionsKt;
import app.util2.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class SendStampLoader extends BaseLoader<SendStampLoader.SendStampResult> {
    /**
     * Recipient and stamp ids, sent as decimal strings in the to_id and stamp_id form fields.
     */
    private final long toId;
    private final long stampId;

    public SendStampLoader(Context context, long toId, long stampId) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.toId = toId;
        this.stampId = stampId;
    }

    /**
     * Malformed JSON, a non-numeric update_point_num or an exception thrown inside
     * MailMessage.fromJson is logged and yields EMPTY.
     */
    private final SendStampResult parseResponse(String response) {
        try {
            JSONObject jsonRoot = new JSONObject(response);
            boolean succeeded = jsonRoot.optBoolean("result");
            // With no default given, a missing result_code reads as 0, unlike the -1 carried by
            // EMPTY.
            int resultCode = jsonRoot.optInt("result_code");
            MailMessage messageEntity;
            Integer updatePointNum;
            // Read before the success check, so a failed reply still carries the point count when
            // the server sends one. An absent or null key gives null.
            if (!jsonRoot.isNull("update_point_num")) {
                updatePointNum = jsonRoot.getInt("update_point_num");
            } else {
                updatePointNum = null;
            }

            if (!succeeded) {
                return new SendStampResult(succeeded, resultCode, null, updatePointNum);
            }

            // The message is parsed only for successful replies; an absent or null Message key
            // leaves it null.
            if (!jsonRoot.isNull("Message")) {
                messageEntity = MailMessage.fromJson(jsonRoot.getJSONObject("Message"));
            } else {
                messageEntity = null;
            }

            return new SendStampResult(succeeded, resultCode, messageEntity, updatePointNum);
        } catch (Exception e) {
            Logger.logException(e);
            return SendStampResult.Companion.getEmpty();
        }
    }

    @Override
    public SendStampResult loadInBackground() {
        try {
            String response = ApiClient.post("stamp/send_stamp", CollectionsKt.arrayListOf(new NameValuePair[]{new BasicNameValuePair("to_id", String.valueOf(toId)), new BasicNameValuePair("stamp_id", String.valueOf(stampId))}), getContext());
            boolean isNullOrEmpty;
            // A null or zero-length body is treated as no reply and never reaches the JSON parser.
            if (response != null && response.length() != 0) {
                isNullOrEmpty = false;
            } else {
                isNullOrEmpty = true;
            }

            return isNullOrEmpty ? SendStampResult.Companion.getEmpty() : parseResponse(response);
        } catch (Exception e) {
            Logger.logException(e);
            return SendStampResult.Companion.getEmpty();
        }
    }

    public static final class SendStampResult {
        public static final SendStampResult.Companion Companion = new SendStampResult.Companion((DefaultConstructorMarker) null);
        private static final SendStampResult EMPTY;
        private final boolean succeeded;
        private final int resultCode;
        private final MailMessage messageEntity;
        private final Integer updatePointNum;

        static {
            // Shared fallback result: not successful, code -1, no message and no point count.
            // Every getEmpty call returns this same object.
            EMPTY = new SendStampResult(false, -1, null, null);
        }

        public SendStampResult(boolean succeeded, int resultCode, MailMessage messageEntity, Integer updatePointNum) {
            this.succeeded = succeeded;
            this.resultCode = resultCode;
            this.messageEntity = messageEntity;
            this.updatePointNum = updatePointNum;
        }

        public static final SendStampResult getEmpty() {
            return EMPTY;
        }

        public final MailMessage getMessage() {
            return this.messageEntity;
        }

        public final int getErrorCode() {
            return this.resultCode;
        }

        public final boolean isSuccess() {
            return this.succeeded;
        }

        /**
         * Null when the reply had no update_point_num, or when this is the EMPTY result.
         */
        public final Integer getPointNum() {
            return this.updatePointNum;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof SendStampResult) {
                    SendStampResult result = (SendStampResult) other;
                    if (this.succeeded != result.succeeded || this.resultCode != result.resultCode || !Intrinsics.areEqual(this.messageEntity, result.messageEntity) || !Intrinsics.areEqual(this.updatePointNum, result.updatePointNum)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the four fields with multiplier 31, counting nulls as 0. Example: succeeded
            // false, code 2, a null message and points 10 give ((0 × 31 + 2) × 31 + 0) × 31 + 10 =
            // 1932.
            int succeededHash = this.succeeded ? 1 : 0;
            int resultAnswer = ((succeededHash * 31 + this.resultCode) * 31);
            MailMessage message = this.messageEntity;
            int messageHash = message != null ? message.hashCode() : 0;

            int combined = (resultAnswer + messageHash) * 31;
            Integer points = this.updatePointNum;
            int pointsHash = points != null ? points.hashCode() : 0;

            return combined + pointsHash;
        }

        @Override
        public String toString() {
            return "Result(succeeded=" + this.succeeded + ", resultCode=" + this.resultCode + ", messageEntity=" + this.messageEntity + ", updatePointNum=" + this.updatePointNum + ")";
        }

        public static final class Companion {
            private Companion() {
            }

            public final SendStampResult getEmpty() {
                return SendStampLoader.SendStampResult.getEmpty();
            }

            public Companion(DefaultConstructorMarker constructorMarker) {
                this();
            }
        }
    }
}
