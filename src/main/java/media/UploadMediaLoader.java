/*
 * Uploads one media file with its type and optional slot, and turns the server's JSON answer into
 * an UploadMediaResult when the loader runs in the background. loadInBackground sends media_type
 * and, when a slot is given, the slot as a 1-based position. It then posts the file through
 * ApiClient, which reports progress to the listener. An empty body, a result of false and any
 * exception all give result false with media id -1. Only an accepted upload carries the server's
 * media_id.
 */
package media;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;

import app.loader.BaseLoader;
import app.network.ApiClient;

/**
 * メディアをアップロードするAPI
 * Uploads a photo, movie or voice file (multipart, file part "file"); with a position the media
 * is also kept in that slot (0 to 2).
 */
public class UploadMediaLoader extends BaseLoader<UploadMediaLoader.UploadMediaResult> {

    /**
     * Outcome of one upload; mediaId is -1 whenever result is false.
     */
    public static class UploadMediaResult {
        public boolean result;
        /** 400 rejected data, 500 internal. */
        public int resultCode;
        public long mediaId;

        public UploadMediaResult(boolean result, int resultCode, long mediaId) {
            this.result = result;
            this.resultCode = resultCode;
            this.mediaId = mediaId;
        }
    }

    private final String filePath;
    private final MediaType mediaType;
    /**
     * Null means the file is only uploaded and not placed in a slot; otherwise 0 to 2, sent as 1
     * to 3.
     */
    private final Integer position;
    private final ApiClient.ProgressListener progressListener;

    public UploadMediaLoader(Context context, String filePath, MediaType mediaType, Integer position, ApiClient.ProgressListener progressListener) {
        super(context);
        this.filePath = filePath;
        this.mediaType = mediaType;
        this.position = position;
        this.progressListener = progressListener;
    }

    @Override
    public UploadMediaResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            // The type goes out as its numeric value from getValue, not as the enum's name.
            params.add(new BasicNameValuePair("media_type", String.valueOf(mediaType.getValue())));
            if (position != null) {
                // The server numbers slots from 1 (see MediaItem).
                params.add(new BasicNameValuePair("position", String.valueOf(position + 1)));
            }
            String responseText = ApiClient.postWithUpload("media/upload_media/", params, filePath, mediaType, getContext(), progressListener);
            // An empty or null body gives code 0, the same result as an exception, so a caller
            // cannot tell the two apart.
            if (TextUtils.isEmpty(responseText)) return new UploadMediaResult(false, 0, -1L);

            JSONObject response = new JSONObject(responseText);
            // On a refusal the server's result_code, such as 400 or 500, is kept; a missing code
            // reads as 0.
            if (!response.getBoolean("result")) return new UploadMediaResult(false, response.optInt("result_code", 0), -1L);
            // getLong throws when media_id is absent, so a success answer without an id lands in
            // the catch and becomes a failure with id -1.
            return new UploadMediaResult(true, response.optInt("result_code", 0), response.getLong("media_id"));
        } catch (Exception e) {
            // A network error, unparsable JSON or a missing "result" key all end here with (false,
            // 0, -1).
            return new UploadMediaResult(false, 0, -1L);
        }
    }
}
