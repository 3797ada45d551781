/*
 * Posts an empty parameter list to the remain-media endpoint and folds the answer into two flags
 * and a list. The list is never null: failure paths carry a new empty list, and a successful
 * answer keeps only the entries that parsed. accessSucceeded separates an empty body from a body
 * the server did send, while success tells whether that body reported result true.
 */
package media;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.loader.BaseLoader;
import app.model.message.MediaItem;
import app.network.ApiClient;

/**
 * 保存済みメディアを取得するAPI
 * Reads the media the user keeps in the three slots of the media mail composer.
 */
public class RemainMediaLoader extends BaseLoader<RemainMediaLoader.RemainMediaResult> {

    public static class RemainMediaResult {
        private final boolean success;
        private final boolean accessSucceeded;
        private final List<MediaItem> remainMediaList;

        public RemainMediaResult(boolean success, boolean accessSucceeded, List<MediaItem> remainMediaList) {
            this.success = success;
            this.accessSucceeded = accessSucceeded;
            this.remainMediaList = remainMediaList;
        }

        public boolean isSuccess() {
            return success;
        }

        /** False when no answer came back (network error). */
        public boolean isAccessSucceeded() {
            return accessSucceeded;
        }

        public List<MediaItem> getRemainMediaList() {
            return remainMediaList;
        }
    }

    public RemainMediaLoader(Context context) {
        super(context);
    }

    @Override
    public RemainMediaResult loadInBackground() {
        try {
            String responseText = ApiClient.post("media/get_remain_media_list/", new ArrayList<NameValuePair>(), getContext());
            // An empty body gives both flags false. This is the only path where accessSucceeded is
            // false.
            if (TextUtils.isEmpty(responseText)) return new RemainMediaResult(false, false, new ArrayList<MediaItem>());

            JSONObject response = new JSONObject(responseText);
            // The server answered but refused, so accessSucceeded stays true and the list is
            // empty.
            if (!response.getBoolean("result")) return new RemainMediaResult(false, true, new ArrayList<MediaItem>());
            List<MediaItem> items = new ArrayList<>();
            // A null or absent remain_media_list counts as success with no items, not as an error.
            if (!response.isNull("remain_media_list")) {
                JSONArray array = response.getJSONArray("remain_media_list");
                for (int i = 0; i < array.length(); i++) {
                    // Invalid entries parse to null and are dropped.
                    MediaItem item = MediaItem.Companion.fromJson(array.getJSONObject(i));
                    if (item != null) items.add(item);
                }
            }
            return new RemainMediaResult(true, true, items);
        } catch (Exception e) {
            // An exception anywhere in the try, from the post call as well as from parsing, still
            // reports accessSucceeded true. Only an empty body counts as no answer.
            return new RemainMediaResult(false, true, new ArrayList<MediaItem>());
        }
    }
}
