/*
 * Pairs a stamp id with a message id, builds a header label from string resources, and parses both
 * ids from JSON.
 */
package stamp;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.util2.Logger;

import org.json.JSONObject;

public final class StampMessage {
    public static final StampMessageParser parser = new StampMessageParser();
    private final long stampId;
    private final long messageId;

    public StampMessage(long stampId, long messageId) {
        this.stampId = stampId;
        this.messageId = messageId;
    }

    /**
     * Null and empty names both select the generic label. Any other name is passed as the format
     * argument of the partner label.
     */
    public final String buildHeaderLabel(String userName) {
        String string;
        boolean noUserName = true;
        if (userName != null && userName.length() != 0) {
            noUserName = false;
        }
        if (noUserName) {
            string = CustomApplication.appContext.getString(R.string.stamp_mail_header_label);
        } else {
            string = CustomApplication.appContext.getString(R.string.stamp_mail_header_label_from_partner, userName);
        }
        return string;
    }

    public final long getMessageId() {
        return this.messageId;
    }

    public final long getStampId() {
        return this.stampId;
    }

    public static final class StampMessageParser {
        private StampMessageParser() {
        }

        /**
         * Returns null unless both "stamp_id" and "message_id" are present and non-null. An
         * exception while reading either is logged and also yields null.
         */
        public final StampMessage parse(JSONObject jsonObj) {
            try {
                Long l = null;
                if (!jsonObj.isNull("stamp_id")) {
                    l = Long.valueOf(jsonObj.getLong("stamp_id"));
                }
                Long l2 = null;
                if (!jsonObj.isNull("message_id")) {
                    l2 = Long.valueOf(jsonObj.getLong("message_id"));
                }
                if (l != null && l2 != null) {
                    return new StampMessage(l.longValue(), l2.longValue());
                }
                return null;
            } catch (Exception e) {
                Logger.logException(e);
                return null;
            }
        }
    }

}
