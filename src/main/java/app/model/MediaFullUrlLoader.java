/*
 * Posts the entered URL and the numeric media type to the server and turns the reply into a
 * MediaFromFullUrlResult. Every failure gives a result whose item is null, never a null result, so
 * callers check getItem only.
 */
package app.model;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;

import app.loader.BaseLoader;
import app.model.message.MediaItem;
import app.network.ApiClient;

/**
 * URLからメディアを取り込むAPI
 * Has the server fetch the media behind a URL the user entered; the result is the media item, or
 * null when the URL could not be used.
 */
public class MediaFullUrlLoader extends BaseLoader<MediaFullUrlLoader.MediaFromFullUrlResult> {

    public static class MediaFromFullUrlResult {
        private final MediaItem item;

        public MediaFromFullUrlResult(MediaItem item) {
            this.item = item;
        }

        public MediaItem getItem() {
            return item;
        }
    }

    private final MediaIntents.ParseMediaUrlResult mediaUrl;

    public MediaFullUrlLoader(Context context, MediaIntents.ParseMediaUrlResult mediaUrl) {
        super(context);
        this.mediaUrl = mediaUrl;
    }

    @Override
    public MediaFromFullUrlResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("url", mediaUrl.getUrl()));
            // The media type is sent as its numeric value, written as a decimal string.
            params.add(new BasicNameValuePair("media_type", String.valueOf(mediaUrl.getType().getValue())));
            String responseText = ApiClient.post("media/upload_media_from_url/", params, getContext());
            // An empty reply counts as a failure and returns a result with no item without trying
            // to parse it.
            if (TextUtils.isEmpty(responseText)) return new MediaFromFullUrlResult(null);

            JSONObject response = new JSONObject(responseText);
            // A false "result" flag or a null "media" field gives no item; only then is the
            // "media" object parsed.
            if (!response.getBoolean("result") || response.isNull("media")) return new MediaFromFullUrlResult(null);
            return new MediaFromFullUrlResult(MediaItem.Companion.fromJson(response.getJSONObject("media")));
        } catch (Exception e) {
            // Network, parsing and missing-field errors all end here as a result with a null item.
            return new MediaFromFullUrlResult(null);
        }
    }
}
