/*
 * Holds one media entry: its id, MediaType, url, optional thumbnail url, optional duration in
 * seconds and zero-based position. Companion.fromJson reads these from a JSON object and maps
 * missing or null keys to sentinels that fail validation. It returns null instead of an item
 * whenever a required field is missing or out of range, or the parse throws.
 */
package app.model.message;

import media.MediaType;
import app.util2.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class MediaItem {
    public static final Companion Companion = new Companion(null);
    private final long id;
    private final MediaType type;
    private final String url;
    private final String thumbUrl;
    private final Integer duration;
    private final int position;

    /**
     * The constructor throws if type or url is null; thumbUrl and duration may be null.
     */
    public MediaItem(long id, MediaType type, String url, String thumbUrl, Integer duration, int position) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(url, "url");
        this.id = id;
        this.type = type;
        this.url = url;
        this.thumbUrl = thumbUrl;
        this.duration = duration;
        this.position = position;
    }

    public final long getId() {
        return id;
    }

    public final int getPosition() {
        return position;
    }

    public final Integer getDuration() {
        return duration;
    }

    public final String getThumbUrl() {
        return thumbUrl;
    }

    public final MediaType getType() {
        return type;
    }

    public final String getUrl() {
        return url;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Requires a non-negative id, type and position and a non-empty url. The -1 and null
         * values that fromJson uses for absent keys all fail here.
         */
        private final boolean isValid(long id, int type, String url, int position) {
            return id >= 0L && type >= 0 && url != null && url.length() != 0 && position >= 0;
        }

        public final MediaItem fromJson(JSONObject jsonObj) {
            Intrinsics.checkParameterIsNotNull(jsonObj, "jsonObj");
            try {
                long id = -1L;
                if (!jsonObj.isNull("id")) {
                    // optLong falls back to -1 when the value is not a number, so such an id is
                    // rejected like a missing one.
                    id = jsonObj.optLong("id", -1L);
                }
                int type;
                if (!jsonObj.isNull("type")) {
                    type = jsonObj.optInt("type", -1);
                } else {
                    type = -1;
                }
                String url;
                if (!jsonObj.isNull("url")) {
                    CharSequence sequence = jsonObj.optString("url");
                    Intrinsics.checkExpressionValueIsNotNull(sequence, "jsonObj.optString(API_RES_KEY_URL)");
                    // An empty url string is turned into null, so isValid rejects it just like a
                    // missing key.
                    if (sequence.length() > 0) {
                        url = jsonObj.optString("url");
                    } else {
                        url = null;
                    }
                } else {
                    url = null;
                }
                int position;
                // The incoming value is treated as one-based. For example, 1 becomes 0 and is
                // kept, 0 becomes -1, and a non-numeric value becomes -2; both of the latter are
                // rejected by isValid.
                if (!jsonObj.isNull("position")) {
                    // convert to a zero-based position
                    position = jsonObj.optInt("position", -1) - 1;
                } else {
                    position = -1;
                }
                if (!isValid(id, type, url, position)) {
                    return null;
                }
                String thumbUrl;
                // thumb_url is optional: a missing, null or empty value gives a null thumbUrl
                // without rejecting the item.
                if (!jsonObj.isNull("thumb_url")) {
                    CharSequence sequence = jsonObj.optString("thumb_url");
                    Intrinsics.checkExpressionValueIsNotNull(sequence, "jsonObj.optString(API_RES_KEY_THUMB_URL)");
                    if (sequence.length() > 0) {
                        thumbUrl = jsonObj.optString("thumb_url");
                    } else {
                        thumbUrl = null;
                    }
                } else {
                    thumbUrl = null;
                }
                // optInt returns 0 for a non-numeric seconds value, so only a missing or null key
                // gives a null duration.
                Integer duration = !jsonObj.isNull("seconds") ? Integer.valueOf(jsonObj.optInt("seconds")) : null;
                // The type is only checked to be non-negative before this conversion; any
                // exception it raises is handled by the catch below.
                MediaType mediaType = MediaType.Companion.fromValue(type);
                if (url == null) {
                    Intrinsics.throwNpe();
                }
                return new MediaItem(id, mediaType, url, thumbUrl, duration, position);
            } catch (Exception e) {
                // Every failure is logged and reported as null, the same result as invalid input.
                Logger.logException(e);
                return null;
            }
        }
    }
}
