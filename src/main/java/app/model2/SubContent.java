/*
 * Represents one image or movie attached to a user profile, built from JSON by
 * SubContentFactory.parse through the static Companion instance. parse decides the type from which
 * of image_id and movie_id is present, reads URL keys specific to that type, and validates fields
 * and ids before constructing. A rejected entry gives null, and a thrown exception is logged and
 * also gives null. StoriesContent pairs a SubContent with the UserProfile that owns it and
 * compares such pairs by value. Only the report and approval flags change after construction.
 */
package app.model2;

import app.util2.JsonUtil;
import app.util2.Logger;
import app.util2.UrlUtil;
import java.io.Serializable;
import java.util.Objects;
import org.json.JSONObject;
import com.google.gson.annotations.SerializedName;

public final class SubContent implements Serializable {

    /**
     * Shared factory instance. The factory's private constructor leaves this field as the way to
     * reach parse.
     */
    public static final SubContentFactory Companion = new SubContentFactory();

    @SerializedName("id")
    private final long id;

    @SerializedName("type")
    private final ContentType type;

    @SerializedName("image_id")
    private final Long imageId;

    @SerializedName("movie_id")
    private final Long movieId;

    /**
     * May be null, since parse stores whatever getBooleanOrNull returns for is_approval. It is
     * changeable later through setIsApproval.
     */
    @SerializedName("is_approval")
    private Boolean isApproval;

    @SerializedName("thumb_url")
    private final String thumbUrl;

    @SerializedName("url")
    private final String url;

    @SerializedName("streaming_url")
    private final String streamingUrl;

    @SerializedName("sub_movie_id")
    private final Long subMovieId;

    @SerializedName("is_already_report")
    private boolean isAlreadyReport;

    /**
     * Numeric codes for the kind of content. parse only ever assigns IMAGE or MOVIE, but
     * hasValidFields still rejects UNKNOWN.
     */
    public enum ContentType {
        UNKNOWN(-1),
        IMAGE(1),
        MOVIE(2);

        public static final ContentTypeCompanion Companion = new ContentTypeCompanion();

        private final int value;

        public static final class ContentTypeCompanion {
            private ContentTypeCompanion() {
            }
        }

        ContentType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }
    }

    /**
     * Immutable pairing of an owner profile with one of its sub contents. equals compares both
     * fields with null-tolerant Objects.equals.
     */
    public static final class StoriesContent {
        private final UserProfile contentOwner;
        private final SubContent subContent;

        public StoriesContent(UserProfile contentOwner, SubContent subContent) {
            this.contentOwner = contentOwner;
            this.subContent = subContent;
        }

        public final UserProfile getContentOwner() {
            return this.contentOwner;
        }

        public final SubContent getSubContent() {
            return this.subContent;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof StoriesContent) {
                    StoriesContent storiesContent = (StoriesContent) other;
                    if (Objects.equals(this.contentOwner, storiesContent.contentOwner) && Objects.equals(this.subContent, storiesContent.subContent)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            UserProfile userProfile = this.contentOwner;
            // Combines the two hashes with the 31 multiplier, counting null as 0. Pairs that are
            // equal under equals get the same hash.
            int hashCode = (userProfile != null ? userProfile.hashCode() : 0) * 31;
            SubContent subContent = this.subContent;
            return hashCode + (subContent != null ? subContent.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "StoriesContent(contentOwner=" + this.contentOwner + ", subContent=" + this.subContent + ")";
        }
    }

    public static final class SubContentFactory {
        private SubContentFactory() {
        }

        /**
         * Requires a known type and non-empty thumbnail and full URLs. parse substitutes "" for
         * absent URLs so that they fail here instead of as null.
         */
        private final boolean hasValidFields(ContentType contentType, String thumbUrl, String url) {
            return contentType != ContentType.UNKNOWN && thumbUrl.length() > 0 && url.length() > 0;
        }

        /**
         * Image entries need only a non-negative imageId. Movie entries need movieId, seconds,
         * width and height all non-null and non-negative; for example, a movie whose seconds
         * parsed to -1 is rejected. Any other type returns false.
         */
        private final boolean hasValidIds(ContentType contentType, Long imageId, Long movieId, Integer seconds, Integer width, Integer height) {
            if (contentType == ContentType.IMAGE) {
                return (imageId == null || imageId.longValue() < 0) ? false : true;
            }
            if (contentType != ContentType.MOVIE) {
                return false;
            }
            return (movieId == null || movieId.longValue() < 0 || seconds == null || seconds.intValue() < 0 || width == null || width.intValue() < 0 || height == null || height.intValue() < 0) ? false : true;
        }

        /**
         * Order matters: type detection comes first, then URL extraction, then validation, and
         * only then the optional fields. An exception anywhere, for example from a non-numeric
         * time_line_id, is logged and turns the entry into null.
         */
        public final SubContent parse(JSONObject jsonObj) {
            try {
                Long imageId;
                // optLong turns a present but non-numeric value into -1. That value later fails
                // the non-negative check instead of throwing here.
                if (!jsonObj.isNull("image_id")) {
                    imageId = Long.valueOf(jsonObj.optLong("image_id", -1L));
                } else {
                    imageId = null;
                }
                Long movieId;
                if (!jsonObj.isNull("movie_id")) {
                    movieId = Long.valueOf(jsonObj.optLong("movie_id", -1L));
                } else {
                    movieId = null;
                }
                // Exactly one of image_id / movie_id decides the id and type
                kotlin.Pair pair;
                if (imageId != null && movieId == null) {
                    pair = kotlin.TuplesKt.to(imageId, ContentType.IMAGE);
                } else if (imageId == null && movieId != null) {
                    pair = kotlin.TuplesKt.to(movieId, ContentType.MOVIE);
                } else {
                    // When both ids are present or both are absent, id and type stay null, and the
                    // entry is dropped just below.
                    pair = kotlin.TuplesKt.to(null, null);
                }
                Long id = (Long) pair.getFirst();
                ContentType contentType = (ContentType) pair.getSecond();
                if (id == null || contentType == null) {
                    return null;
                }
                String thumbUrl;
                // Images and movies read their URLs from different keys. Only image URLs go
                // through UrlUtil.toAbsoluteUrl. A null from it becomes "" so that validation rejects
                // the entry instead of a null reaching the length check.
                if (contentType == ContentType.IMAGE) {
                    if (!jsonObj.isNull("image_thumbnail_url")) {
                        thumbUrl = UrlUtil.toAbsoluteUrl(jsonObj.getString("image_thumbnail_url"), UrlUtil.baseUrl);
                        if (thumbUrl == null) {
                            thumbUrl = "";
                        }
                    } else {
                        thumbUrl = "";
                    }
                } else if (contentType != ContentType.MOVIE) {
                    thumbUrl = "";
                } else {
                    if (!jsonObj.isNull("thumbnail_url")) {
                        thumbUrl = jsonObj.getString("thumbnail_url");
                    } else {
                        thumbUrl = "";
                    }
                }
                String url;
                if (contentType == ContentType.IMAGE) {
                    if (!jsonObj.isNull("image_original_url")) {
                        url = UrlUtil.toAbsoluteUrl(jsonObj.getString("image_original_url"), UrlUtil.baseUrl);
                        if (url == null) {
                            url = "";
                        }
                    } else {
                        url = "";
                    }
                } else if (contentType != ContentType.MOVIE) {
                    url = "";
                } else {
                    if (!jsonObj.isNull("original_url")) {
                        url = jsonObj.getString("original_url");
                    } else {
                        url = "";
                    }
                }
                JsonUtil.Companion companion = JsonUtil.Companion;
                // Both the report and watched flags are required: a null for either one rejects
                // the entry in the check below.
                Boolean isAlreadyReport = companion.getBooleanOrNull(jsonObj, "is_already_report");
                Boolean isAlreadyWatched = companion.getBooleanOrNull(jsonObj, "is_already_watched");

                Integer seconds;
                if (!jsonObj.isNull("seconds")) {
                    // A present but non-numeric seconds, width or height becomes -1, which
                    // hasValidIds rejects for movies.
                    seconds = Integer.valueOf(jsonObj.optInt("seconds", -1));
                } else {
                    seconds = null;
                }
                Integer width = !jsonObj.isNull("width") ? Integer.valueOf(jsonObj.optInt("width", -1)) : null;
                Integer height = !jsonObj.isNull("height") ? Integer.valueOf(jsonObj.optInt("height", -1)) : null;
                // Image entries pass without seconds, width or height, because hasValidIds ignores
                // them for IMAGE.
                if (!hasValidFields(contentType, thumbUrl, url) || !hasValidIds(contentType, imageId, movieId, seconds, width, height) || isAlreadyReport == null || isAlreadyWatched == null) {
                    return null;
                }
                // is_approval is read only after validation and may stay null.
                Boolean isApproval = companion.getBooleanOrNull(jsonObj, "is_approval");
                String streamingUrl;
                if (!jsonObj.isNull("streaming_url")) {
                    streamingUrl = jsonObj.getString("streaming_url");
                } else {
                    streamingUrl = null;
                }
                Long timeLineId = null;
                Long subMovieId;
                if (!jsonObj.isNull("sub_movie_id")) {
                    // As with the other optional ids, a non-numeric sub_movie_id becomes -1 rather
                    // than failing.
                    subMovieId = Long.valueOf(jsonObj.optLong("sub_movie_id", -1L));
                } else {
                    subMovieId = null;
                }
                if (!jsonObj.isNull("time_line_id")) {
                    // Unlike sub_movie_id, this uses getLong, which throws on a non-numeric value
                    // and makes the whole entry null.
                    timeLineId = Long.valueOf(jsonObj.getLong("time_line_id"));
                }
                // The boxed report and watched flags cannot be null at this point because of the
                // earlier check, so unboxing them does not throw.
                return new SubContent(id.longValue(), contentType, imageId, movieId, isApproval, thumbUrl, url, streamingUrl, seconds, width, height, subMovieId, timeLineId, isAlreadyReport.booleanValue(), isAlreadyWatched.booleanValue());
            } catch (Exception e) {
                Logger.logException(e);
                return null;
            }
        }
    }

    public SubContent(long id, ContentType type, Long imageId, Long movieId, Boolean isApproval, String thumbUrl, String url, String streamingUrl, Integer seconds, Integer width, Integer height, Long subMovieId, Long timeLineId, boolean isAlreadyReport, boolean isAlreadyWatched) {
        this.id = id;
        this.type = type;
        this.imageId = imageId;
        this.movieId = movieId;
        this.isApproval = isApproval;
        this.thumbUrl = thumbUrl;
        this.url = url;
        this.streamingUrl = streamingUrl;
        this.subMovieId = subMovieId;
        this.isAlreadyReport = isAlreadyReport;
    }

    public final long getId() {
        return this.id;
    }

    public final Long getImageId() {
        return this.imageId;
    }

    public final Long getMovieId() {
        return this.movieId;
    }

    public final String getStreamingUrl() {
        return this.streamingUrl;
    }

    public final Long getSubMovieId() {
        return this.subMovieId;
    }

    public final String getThumbUrl() {
        return this.thumbUrl;
    }

    public final ContentType getType() {
        return this.type;
    }

    public final String getUrl() {
        return this.url;
    }

    public final boolean isAlreadyReport() {
        return this.isAlreadyReport;
    }

    public final Boolean getIsApproval() {
        return this.isApproval;
    }

    public final void setAlreadyReport(boolean isAlreadyReport) {
        this.isAlreadyReport = isAlreadyReport;
    }

    public final void setIsApproval(Boolean isApproval) {
        this.isApproval = isApproval;
    }
}
