/*
 * Posts a present send request for one recipient id and one item id, and turns the reply into a
 * SendPresentResult with a success flag, a result code, an optional MailMessage and an optional
 * updated coin count. The ids are fixed at construction, so each loader instance always sends the
 * same pair. A thrown exception, an empty reply or a JSON error all give a failed result with code
 * -1 and both optional fields null; a failure reported by the server keeps its own code and any
 * coin count it sent.
 */
package app.present;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import app.loader.BaseLoader;

import app.util2.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

import app.network.ApiClient;

import mail.MailMessage;

public final class SendPresentLoader extends BaseLoader<SendPresentLoader.SendPresentResult> {

    /**
     * Sent as the to_id parameter.
     */
    private final long toId;

    /**
     * Sent as the item_id parameter.
     */
    private final long itemId;

    public SendPresentLoader(Context context, long toId, long itemId) {
        super(context);

        Intrinsics.checkNotNullParameter(context, "context");

        this.toId = toId;
        this.itemId = itemId;
    }

    /**
     * Example: {"result":false,"result_code":3,"update_coin_num":10} gives succeeded false, code
     * 3, no message and 10 coins; the "Message" object, with a capital M, is read only when result
     * is true.
     */
    private final SendPresentResult parseResponse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            boolean success = jsonObject.optBoolean("result", false);
            int resultCode = jsonObject.isNull("result_code")
                    ? -1
                    : jsonObject.getInt("result_code");
            // Kept as Integer so that a missing or null count stays null instead of becoming 0.
            Integer updateCoinNum = jsonObject.isNull("update_coin_num")
                    ? null
                    : jsonObject.getInt("update_coin_num");

            if (!success) {
                return new SendPresentResult(
                        success,
                        resultCode,
                        null,
                        updateCoinNum
                );
            }

            JSONObject messageJson = jsonObject.isNull("Message")
                    ? null
                    : jsonObject.getJSONObject("Message");
            // Exceptions thrown by MailMessage.fromJson are caught below and turn the whole result
            // into a failure.
            MailMessage messageEntity = messageJson == null
                    ? null
                    : MailMessage.fromJson(messageJson);

            return new SendPresentResult(
                    success,
                    resultCode,
                    messageEntity,
                    updateCoinNum
            );
        } catch (Exception e) {
            Logger.logException(e);
            return new SendPresentResult(
                    false,
                    -1,
                    null,
                    null
            );
        }
    }

    @Override
    public SendPresentResult loadInBackground() {
        try {
            String response = ApiClient.post(
                    "present/send_present",
                    CollectionsKt.arrayListOf(new NameValuePair[]{
                            new BasicNameValuePair(
                                    "to_id",
                                    String.valueOf(toId)
                            ),
                            new BasicNameValuePair(
                                    "item_id",
                                    String.valueOf(itemId)
                            )
                    }),
                    getContext()
            );

            // Treated the same as a parse error: failure with -1 and no message or coin count.
            if (response == null || response.length() == 0) {
                return new SendPresentResult(
                        false,
                        -1,
                        null,
                        null
                );
            }

            return parseResponse(response);
        } catch (Exception e) {
            Logger.logException(e);
            return new SendPresentResult(
                    false,
                    -1,
                    null,
                    null
            );
        }
    }

    public static final class SendPresentResult {

        private final boolean succeeded;

        private final int resultCode;

        private final MailMessage messageEntity;

        /**
         * Null when the reply had no count or when the request or parsing failed.
         */
        private final Integer updateCoinNum;

        public SendPresentResult(boolean succeeded, int resultCode, MailMessage messageEntity, Integer updateCoinNum) {
            this.succeeded = succeeded;
            this.resultCode = resultCode;
            this.messageEntity = messageEntity;
            this.updateCoinNum = updateCoinNum;
        }

        public final MailMessage getMessageEntity() {
            return messageEntity;
        }

        public final int getResultCode() {
            return resultCode;
        }

        public final boolean isSucceeded() {
            return succeeded;
        }

        public final Integer getUpdateCoinNum() {
            return updateCoinNum;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof SendPresentResult) {
                    SendPresentResult result = (SendPresentResult) other;
                    if (succeeded == result.succeeded
                            && resultCode == result.resultCode
                            && Intrinsics.areEqual(messageEntity, result.messageEntity)
                            && Intrinsics.areEqual(updateCoinNum, result.updateCoinNum)
                    ) {
                        return true;
                    }
                }

                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Same 31-based combination as the list result, with the message and coin count each
            // adding 0 when null.
            int isSucceedInt = (this.succeeded) ? 1 : 0;
            int i = isSucceedInt;
            int i2 = ((i * 31) + resultCode) * 31;
            MailMessage messageEntity = this.messageEntity;
            int i3 = (i2 + (messageEntity != null ? messageEntity.hashCode() : 0)) * 31;
            Integer num = this.updateCoinNum;

            return i3 + (num != null ? num.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Result(" +
                    "succeeded=" + succeeded +
                    ", resultCode=" + resultCode +
                    ", messageEntity=" + messageEntity +
                    ", updateCoinNum=" + updateCoinNum +
                    ')';
        }
    }
}
