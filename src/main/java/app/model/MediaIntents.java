package app.model;

import android.content.Context;
import android.net.Uri;

import com.daasuu.mp4compose.composer.Mp4Composer;

import java.io.File;
import java.util.UUID;

import jp.garlero.util.app.CustomApplication;
import media.MediaType;
import media.SendMediaLoader;
import media.UploadMediaLoader;

/**
 * The media mail composer's send pipeline: each send gets a session, whose movie is first composed
 * (cut to the chosen range) into the session's file and then uploaded and sent to the partner.
 */
public final class MediaIntents {
    public static final MediaIntents instance = new MediaIntents();

    /** Told once when an upload has finished; may be called off the main thread. */
    public interface UploadCallback {
        void onComplete(boolean successful);
    }

    /** A media URL the user entered, with the kind of media it points at. */
    public static final class ParseMediaUrlResult {
        private final String url;
        private final MediaType type;

        public ParseMediaUrlResult(String url, MediaType type) {
            this.url = url;
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public MediaType getType() {
            return type;
        }
    }

    private MediaIntents() {
    }

    /** A new session id for one send. */
    public String sessionId() {
        return UUID.randomUUID().toString();
    }

    private static File sessionFile(String sessionId) {
        // There is one cache file per session. composeVideo writes it and uploadMedia deletes it,
        // so both calls must use the same session id.
        return new File(CustomApplication.appContext.getCacheDir(), "media_session_" + sessionId + ".mp4");
    }

    /**
     * Starts composing the range (in ms, as the trimmer gives it) of the movie at mediaPath (the
     * trimmer's uri, or a file path) into the session's file. Returns false when composing could
     * not start, in which case the listener is never called.
     */
    public boolean composeVideo(String mediaPath, String sessionId, int width, int height, Mp4Composer.Listener listener) {
        try {
            // Exceptions thrown while building or starting the composer give false. Failures after
            // the start reach the listener only.
            new Mp4Composer(Uri.parse(mediaPath), sessionFile(sessionId).getPath(), CustomApplication.appContext)
                    .trim(width, height)
                    .listener(listener)
                    .start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Uploads the session's composed file and sends it (media/send_media_message/) on a background thread. */
    public void uploadMedia(final String sessionId, final Long messageId, final MediaType mediaType, final boolean keepPermanent,
                            final int seconds, final long viewExpiration, final Context context, final UploadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean successful = false;
                File file = sessionFile(sessionId);
                try {
                    // The composer's caller hands over the 1-based slot as seconds and the partner's
                    // id as viewExpiration: the movie is uploaded (kept in the slot when asked), then sent.
                    UploadMediaLoader.UploadMediaResult uploaded = new UploadMediaLoader(context, file.getPath(), mediaType,
                            keepPermanent ? seconds - 1 : null, null).loadInBackground();
                    // The && skips the send when the upload failed.
                    successful = uploaded.result && new SendMediaLoader(context, uploaded.mediaId, viewExpiration).loadInBackground().result;
                } catch (Exception e) {
                    successful = false;
                } finally {
                    // The file is deleted whether or not the send succeeded, so a retry with the
                    // same session finds no file.
                    file.delete();
                }
                if (callback != null) {
                    // This runs on the upload thread, not the main thread.
                    callback.onComplete(successful);
                }
            }
        }).start();
    }
}
