/*
 * Holds a present message, pairing a message id with a present id and name, as a value type with
 * field-based equality, hashing and string form. The shared parser builds instances from JSON and
 * returns null whenever a field is missing or unusable, so callers must check for null.
 */
package app.present2;

import kotlin.jvm.internal.Intrinsics;

import app.util2.Logger;

import org.json.JSONObject;

/**
 * プレゼントメッセージデータ
 * メッセージとプレゼントの情報
 */
public final class MessageContent {

    private final long messageId;
    private final long presentId;
    private final String presentName;

    public MessageContent(long messageId, long presentId, String presentName) {
        this.messageId = messageId;
        this.presentId = presentId;
        this.presentName = presentName;
    }

    public final long getMessageId() {
        return messageId;
    }

    public final long getPresentId() {
        return presentId;
    }

    public final String getPresentName() {
        return presentName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MessageContent)) return false;
        MessageContent that = (MessageContent) other;
        // Intrinsics.areEqual compares the names null-safely, so two instances with null names are
        // equal when their ids match.
        return messageId == that.messageId
                && presentId == that.presentId
                && Intrinsics.areEqual(presentName, that.presentName);
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual 31 multiplier over the same fields that equals
        // compares, so equal instances hash alike.
        int result = Long.hashCode(messageId);
        result = 31 * result + Long.hashCode(presentId);
        result = 31 * result + (presentName != null ? presentName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PresentMessageData(messageId=" + messageId + ", presentId=" + presentId
                + ", presentName=" + presentName + ")";
    }

    /**
     * JSONパーサー
     */
    public static final PresentMessageDataParser parser = new PresentMessageDataParser();

    public static final class PresentMessageDataParser {

        /**
         * Private, so the static parser field is the only instance.
         */
        private PresentMessageDataParser() {
        }

        public final MessageContent parse(JSONObject jsonObj) {
            try {
                Long messageId = null;
                // isNull is true both for an absent key and for JSON null, so either case leaves
                // the field unset.
                if (!jsonObj.isNull("message_id")) {
                    messageId = jsonObj.getLong("message_id");
                }

                Long presentId = null;
                if (!jsonObj.isNull("present_id")) {
                    presentId = jsonObj.getLong("present_id");
                }

                String presentName = null;
                if (!jsonObj.isNull("present_name")) {
                    presentName = jsonObj.getString("present_name");
                }

                // All three fields are required and a partial object yields null; a value of the
                // wrong type throws inside the try and is logged before null is returned.
                if (messageId != null && presentId != null && presentName != null) {
                    return new MessageContent(messageId, presentId, presentName);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }
    }
}
