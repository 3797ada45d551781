package media;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.json.JSONObject;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;
import messaging.MessageType;

/**
 * Kind of a media message. The value is the server's media_type id; the key names the entry of
 * the per-kind objects in server info.
 */
public enum MediaType {
    /**
     * UNKNOWN has an empty key and zero label resources. So parsePerKind never maps it, and
     * getContentType and getFileName return null for it.
     */
    UNKNOWN(0, "", "", "", 0, 0),
    IMAGE_MESSAGE(1, "image", ".jpg", "image/jpeg", R.string.image_mail_header_label, R.string.image_mail_header_label_from_partner),
    MOVIE_MESSAGE(2, "movie", ".mp4", "video/mp4", R.string.movie_mail_header_label, R.string.movie_mail_header_label_from_partner),
    SOUND_MESSAGE(3, "sound", ".m4a", "audio/mp4", R.string.sound_mail_header_label, R.string.sound_mail_header_label_from_partner);

    public static final Companion Companion = new Companion();

    private final int value;
    private final String key;
    private final String extension;
    private final String mimeType;
    private final int headerLabelRes;
    private final int headerLabelFromPartnerRes;

    MediaType(int value, String key, String extension, String mimeType, int headerLabelRes, int headerLabelFromPartnerRes) {
        this.value = value;
        this.key = key;
        this.extension = extension;
        this.mimeType = mimeType;
        this.headerLabelRes = headerLabelRes;
        this.headerLabelFromPartnerRes = headerLabelFromPartnerRes;
    }

    public final int getValue() {
        return value;
    }

    /** The extension with its dot, e.g. ".jpg". */
    public final String getExtension() {
        return extension;
    }

    /** Stars one message of this kind costs, as the last server info gave it (0 when not given). */
    public final int getConsumePointNum() {
        // A kind the last server info did not list has no entry in this map. Unboxing that null
        // would throw, so it falls back to 0.
        Integer num = CustomApplication.getPointsByUser().get(this);
        return num != null ? num : 0;
    }

    /** Content type of the upload file part. */
    public final ContentType getContentType() {
        // Only the MIME type is given, so the content type carries no charset.
        return this == UNKNOWN ? null : ContentType.create(mimeType);
    }

    /** File name of the upload file part. */
    public final String getFileName() {
        // The part is named from the kind, not from the local file. For example, IMAGE_MESSAGE
        // gives "image.jpg".
        return this == UNKNOWN ? null : key + extension;
    }

    /**
     * Mail list text for a message of this kind: the generic label for a null or empty name,
     * otherwise the label with the partner's name; empty for UNKNOWN.
     */
    public final String getMailHeaderLabel(String partnerName) {
        // UNKNOWN must return before getString, because its label resources are 0.
        if (this == UNKNOWN) {
            return "";
        }
        if (partnerName == null || partnerName.length() == 0) {
            return CustomApplication.appContext.getString(headerLabelRes);
        }
        // The from-partner label is a format string that takes the name as its one argument.
        return CustomApplication.appContext.getString(headerLabelFromPartnerRes, partnerName);
    }

    /**
     * Error text for a media message past its expiration (result code 402): the view-right period
     * when viewRight is true, otherwise the media's own.
     */
    public final String getOverExpirationErrorMessage(boolean viewRight) {
        // The text depends only on viewRight, so every kind, UNKNOWN included, gets the same
        // message.
        return CustomApplication.appContext.getString(viewRight
                ? R.string.media_message_service_request_url_error_over_view_expiration
                : R.string.media_message_service_request_url_error_over_expiration);
    }

    public static final class Companion {
        private Companion() {
        }

        /** The kind with this media_type id, UNKNOWN for any other. */
        public final MediaType fromValue(int value) {
            // 0 matches UNKNOWN itself, and any id no kind has (for example 4) falls through to
            // UNKNOWN.
            for (MediaType type : MediaType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        /** The kind a media message type carries, UNKNOWN for any other message type. */
        public final MediaType fromMessageType(MessageType messageType) {
            // A null or non-media type, such as STAMP, gives UNKNOWN.
            if (messageType == MessageType.MEDIA_IMAGE) {
                return IMAGE_MESSAGE;
            } else if (messageType == MessageType.MEDIA_MOVIE) {
                return MOVIE_MESSAGE;
            } else if (messageType == MessageType.MEDIA_SOUND) {
                return SOUND_MESSAGE;
            }
            return UNKNOWN;
        }

        /** Stars per kind from server info: media_message_consume_point_num {image, movie, sound}. */
        public final Map<MediaType, Integer> parseCounts(JSONObject json) {
            // optJSONObject gives null when the key is absent or not an object, so the result is
            // an empty map.
            return parsePerKind(json.optJSONObject("media_message_consume_point_num"));
        }

        /** Limits per kind from server info: media_message_limit_num {image, movie, sound}. */
        public final Map<MediaType, Integer> parseLimits(JSONObject json) {
            return parsePerKind(json.optJSONObject("media_message_limit_num"));
        }

        private Map<MediaType, Integer> parsePerKind(JSONObject perKind) {
            // The map is always a new one, never null, and holds only the kinds the server named.
            Map<MediaType, Integer> map = new HashMap<>();
            if (perKind == null) {
                return map;
            }
            for (MediaType type : MediaType.values()) {
                // has() keeps an absent kind out of the map rather than storing 0. A present value
                // that optInt cannot read still becomes 0.
                if (type != UNKNOWN && perKind.has(type.key)) {
                    map.put(type, perKind.optInt(type.key));
                }
            }
            return map;
        }
    }
}
