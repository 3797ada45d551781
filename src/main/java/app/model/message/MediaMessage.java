/*
 * Holds one media attachment of a message: its ids, MediaType, url and thumbnail, the viewing
 * right with its expiry, an optional viewing expiry, and optional duration, width and height.
 * Companion.fromJson checks the required fields before reading the optional ones. It returns null
 * when a required field is missing, out of range or unparsable, or when any step throws. Only url,
 * hasViewRight and viewExpirationDate can change through setters; every other field is fixed at
 * construction.
 */
package app.model.message;

import media.MediaType;
import app.util2.DateUtils;
import app.util2.Logger;

import java.io.Serializable;
import java.util.Date;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaMessage implements Serializable {
    public static final Companion Companion = new Companion(null);
    private final long messageId;
    private final long mediaId;
    private final MediaType mediaType;
    private String url;
    private final String thumbUrl;
    private boolean hasViewRight;
    private final Date viewRightExpirationDate;
    private Date viewExpirationDate;
    private final Integer duration;
    private final Integer width;
    private final Integer height;

    /**
     * The constructor throws if mediaType or viewRightExpirationDate is null. url, thumbUrl,
     * viewExpirationDate and the three Integer values may be null.
     */
    public MediaMessage(long messageId, long mediaId, MediaType mediaType, String url, String thumbUrl,
            boolean hasViewRight, Date viewRightExpirationDate, Date viewExpirationDate,
            Integer duration, Integer width, Integer height) {
        Intrinsics.checkParameterIsNotNull(mediaType, "mediaType");
        Intrinsics.checkParameterIsNotNull(viewRightExpirationDate, "viewRightExpirationDate");
        this.messageId = messageId;
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.url = url;
        this.thumbUrl = thumbUrl;
        this.hasViewRight = hasViewRight;
        this.viewRightExpirationDate = viewRightExpirationDate;
        this.viewExpirationDate = viewExpirationDate;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    public final boolean getHasViewRight() {
        return hasViewRight;
    }

    public final Integer getHeight() {
        return height;
    }

    public final long getMediaId() {
        return mediaId;
    }

    public final MediaType getMediaType() {
        return mediaType;
    }

    public final long getMessageId() {
        return messageId;
    }

    public final Integer getDuration() {
        return duration;
    }

    public final String getThumbUrl() {
        return thumbUrl;
    }

    public final String getUrl() {
        return url;
    }

    public final Date getViewExpirationDate() {
        return viewExpirationDate;
    }

    /**
     * Returns null when no viewing expiry is set. Otherwise it formats the date with
     * DateUtils.formatTokyo in the "yyyy-MM-dd HH:mm:ss" pattern, which runs from the four-digit
     * year down to seconds.
     */
    public final String getViewExpirationDateText() {
        Date date = this.viewExpirationDate;
        if (date == null) {
            return null;
        }
        return DateUtils.formatTokyo(date, "yyyy-MM-dd HH:mm:ss");
    }

    public final Date getViewRightExpirationDate() {
        return viewRightExpirationDate;
    }

    public final Integer getWidth() {
        return width;
    }

    public final void setHasViewRight(boolean hasViewRight) {
        this.hasViewRight = hasViewRight;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setViewExpirationDate(Date viewExpirationDate) {
        this.viewExpirationDate = viewExpirationDate;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Requires non-negative messageId, mediaId and mediaType, plus a present hasViewRight and
         * viewRightExpirationDate. The -1 and null defaults that fromJson uses for absent keys all
         * fail here. Unlike MediaItem, the url is not required.
         */
        private final boolean isValid(long messageId, long mediaId, int mediaType, Boolean hasViewRight,
                Date viewRightExpirationDate) {
            return messageId >= 0L && mediaId >= 0L && mediaType >= 0 && hasViewRight != null
                    && viewRightExpirationDate != null;
        }

        public final MediaMessage fromJson(JSONObject jsonObj) {
            Intrinsics.checkParameterIsNotNull(jsonObj, "jsonObj");
            try {
                long messageId;
                if (!jsonObj.isNull("message_id")) {
                    // optLong gives -1 for a non-numeric id, which isValid then rejects.
                    messageId = jsonObj.optLong("message_id", -1L);
                } else {
                    messageId = -1L;
                }
                long mediaId = -1L;
                if (!jsonObj.isNull("media_id")) {
                    mediaId = jsonObj.optLong("media_id", -1L);
                }
                int mediaType = -1;
                if (!jsonObj.isNull("media_type")) {
                    mediaType = jsonObj.optInt("media_type", -1);
                }
                Boolean hasViewRight;
                if (!jsonObj.isNull("has_view_right")) {
                    boolean value;
                    // getBoolean accepts a JSON boolean or the strings "true" and "false" in any
                    // letter case; any other value falls through to the numeric reading.
                    try {
                        value = jsonObj.getBoolean("has_view_right");
                    } catch (JSONException e) {
                        // the flag may also come as a number
                        value = jsonObj.getInt("has_view_right") > 0;
                    }
                    // A numeric flag counts as true only when it is above zero: 1 gives true,
                    // while 0 and -1 give false. A value that is neither boolean nor number makes
                    // getInt throw, and the outer catch drops the message.
                    hasViewRight = value;
                } else {
                    hasViewRight = null;
                }
                Date viewRightExpirationDate;
                if (!jsonObj.isNull("view_right_expiration_date")) {
                    // A date string that DateUtils.parseTokyoDateTime cannot turn into a Date should fail
                    // isValid as null or throw; either way the message is dropped.
                    viewRightExpirationDate = DateUtils.parseTokyoDateTime(jsonObj.getString("view_right_expiration_date"));
                } else {
                    viewRightExpirationDate = null;
                }
                // The optional fields are read only after the required ones pass, so a rejected
                // message never reaches the optional date parse.
                if (!isValid(messageId, mediaId, mediaType, hasViewRight, viewRightExpirationDate)) {
                    return null;
                }
                String url;
                // url is optional here: a missing, null or empty value gives null, and the message
                // is still built.
                if (!jsonObj.isNull("url")) {
                    CharSequence sequence = jsonObj.optString("url");
                    Intrinsics.checkExpressionValueIsNotNull(sequence, "jsonObj.optString(API_RES_KEY_URL)");
                    if (sequence.length() > 0) {
                        url = jsonObj.optString("url");
                    } else {
                        url = null;
                    }
                } else {
                    url = null;
                }
                String thumbUrl;
                if (!jsonObj.isNull("thumb_url")) {
                    CharSequence sequence = jsonObj.optString("thumb_url");
                    Intrinsics.checkExpressionValueIsNotNull(sequence, "jsonObj.optString(API_RES_KEY_THUMBNAIL_URL)");
                    if (sequence.length() > 0) {
                        thumbUrl = jsonObj.optString("thumb_url");
                    } else {
                        thumbUrl = null;
                    }
                } else {
                    thumbUrl = null;
                }
                // Although this field is optional, a present value whose parse throws drops the
                // whole message through the outer catch.
                Date viewExpirationDate = !jsonObj.isNull("view_expiration_date")
                        ? DateUtils.parseTokyoDateTime(jsonObj.getString("view_expiration_date")) : null;
                // optInt yields 0 for a non-numeric seconds, width or height value, so only absent
                // or null keys give null.
                Integer duration = !jsonObj.isNull("seconds") ? Integer.valueOf(jsonObj.optInt("seconds")) : null;
                Integer width = !jsonObj.isNull("width") ? Integer.valueOf(jsonObj.optInt("width")) : null;
                Integer height = !jsonObj.isNull("height") ? Integer.valueOf(jsonObj.optInt("height")) : null;
                // mediaType is only checked to be non-negative before this conversion; any
                // exception it raises is handled by the catch below.
                MediaType type = MediaType.Companion.fromValue(mediaType);
                if (hasViewRight == null) {
                    Intrinsics.throwNpe();
                }
                boolean hasViewRightValue = hasViewRight;
                if (viewRightExpirationDate == null) {
                    Intrinsics.throwNpe();
                }
                return new MediaMessage(messageId, mediaId, type, url, thumbUrl, hasViewRightValue,
                        viewRightExpirationDate, viewExpirationDate, duration, width, height);
            } catch (Exception e) {
                // Every failure is logged and returns null, the same result as invalid fields.
                Logger.logException(e);
                return null;
            }
        }
    }
}
