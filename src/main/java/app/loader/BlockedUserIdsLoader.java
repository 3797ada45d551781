/*
 * Posts with no parameters to the block-ID-list endpoint in the background and turns the JSON
 * reply into a success flag plus a list of user IDs.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient;

public class BlockedUserIdsLoader extends BaseLoader<BlockedUserIdsLoader.BlockedUserIdsResult> {
    public class BlockedUserIdsResult {
        public boolean success;
        public List<Long> userIds;

        public BlockedUserIdsResult(boolean success, List<Long> userIds) {
            this.success = success;
            this.userIds = userIds;
        }
    }

    public BlockedUserIdsLoader(Context context) {
        super(context);
    }

    /**
     * A reply without a "result" key gives failure with a null list. Only the key's presence is
     * checked, not its value. Any parse error, including a missing "user_ids" array, gives failure
     * with an empty list instead.
     */
    private BlockedUserIdsResult parseResponse(String json) {
        try {
            JSONObject jsonResult = new JSONObject(json);
            if (!jsonResult.has("result")) {
                return new BlockedUserIdsResult(false, null);
            }

            JSONArray userIds = jsonResult.getJSONArray("user_ids");
            List<Long> results = new ArrayList<>();

            // Copies the IDs in order, e.g. [5, 9] becomes [5L, 9L]; an element that is not a
            // number throws and sends the whole parse to the catch.
            for (int i = 0; i < userIds.length(); i++) {
                results.add(Long.valueOf(userIds.getLong(i)));
            }

            return new BlockedUserIdsResult(true, results);
        } catch (Exception e) {
            return new BlockedUserIdsResult(false, new ArrayList());
        }
    }

    @Override
    public BlockedUserIdsResult loadInBackground() {
        String json = ApiClient.post("user/get_block_id_list", new ArrayList<>(), getContext());
        return parseResponse(json);
    }
}
