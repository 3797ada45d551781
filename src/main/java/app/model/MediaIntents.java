package app.model;

import android.content.Context;
import android.net.Uri;

import com.daasuu.mp4compose.composer.Mp4Composer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import app.network.ApiClient;
import jp.garlero.util.app.CustomApplication;
import media.MediaType;

/**
 * The media mail composer's send pipeline: each send gets a session, whose movie is first composed
 * (resized) into the session's file and then uploaded with the send options.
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
        return new File(CustomApplication.appContext.getCacheDir(), "media_session_" + sessionId + ".mp4");
    }

    /**
     * Starts composing the movie at mediaPath into the session's file at the given size. Returns
     * false when composing could not start, in which case the listener is never called.
     */
    public boolean composeVideo(String mediaPath, String sessionId, int width, int height, Mp4Composer.Listener listener) {
        try {
            new Mp4Composer(Uri.fromFile(new File(mediaPath)), sessionFile(sessionId).getPath(), CustomApplication.appContext)
                    .size(width, height)
                    .listener(listener)
                    .start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Uploads the session's composed file (media/upload_media/) on a background thread. */
    public void uploadMedia(final String sessionId, final Long messageId, final MediaType mediaType, final boolean keepPermanent,
                            final int seconds, final long viewExpiration, final Context context, final UploadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean successful = false;
                File file = sessionFile(sessionId);
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("media_type", String.valueOf(mediaType.getValue())));
                    if (messageId != null) {
                        params.add(new BasicNameValuePair("message_id", messageId.toString()));
                    }
                    params.add(new BasicNameValuePair("keep_permanent", keepPermanent ? "1" : "0"));
                    params.add(new BasicNameValuePair("seconds", String.valueOf(seconds)));
                    params.add(new BasicNameValuePair("view_expiration", String.valueOf(viewExpiration)));
                    String responseText = ApiClient.postWithUpload("media/upload_media/", params, file.getPath(), mediaType, context, null);
                    successful = responseText != null && !responseText.isEmpty()
                            && new JSONObject(responseText).getBoolean("result");
                } catch (Exception e) {
                    successful = false;
                } finally {
                    file.delete();
                }
                if (callback != null) {
                    callback.onComplete(successful);
                }
            }
        }).start();
    }
}
