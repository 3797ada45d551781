/*
 * Holds what a media preview shows: its type, an optional bitmap, an optional count and an
 * optional label, all fixed at construction.
 */
package app.model.message;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

import media.MediaType;

public final class MediaThumbnail {
    private final Bitmap bitmap;
    private final Integer count;
    private final String label;
    private final MediaType mediaType;

    /**
     * Only mediaType is required, and a null one makes the constructor throw. num is stored as
     * count and str as label.
     */
    public MediaThumbnail(MediaType mediaType, Bitmap bitmap, Integer num, String str) {
        Intrinsics.checkParameterIsNotNull(mediaType, "mediaType");
        this.mediaType = mediaType;
        this.bitmap = bitmap;
        this.count = num;
        this.label = str;
    }

    public final String getLabel() {
        return this.label;
    }

    public final MediaType getMediaType() {
        return this.mediaType;
    }

    public final Integer getCount() {
        return this.count;
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }
}
