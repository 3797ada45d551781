/*
 * Posts the chosen user ids and the add-all flag as JSON to favorite/add_favorite_users/ during a
 * background load and wraps the reply in an AddFavoriteUsersResult. Every failure yields success
 * false, code 0 and null ids: an empty reply, unparsable JSON, a missing result field or any
 * thrown exception. parseIds is shared with the delete loader, so both read the server's favorite
 * id list the same way.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.network.ApiClient;

/**
 * お気に入りユーザーを追加するAPI
 * Adds the given users to the server's favorites (with addAll, the whole local list at once) and
 * returns the server's favorite ids.
 */
public class AddFavoriteUsersLoader extends BaseLoader<AddFavoriteUsersLoader.AddFavoriteUsersResult> {

    public static class AddFavoriteUsersResult {
        private final boolean success;
        private final int resultCode;
        /**
         * Null when the reply had no favorite_ids or the request failed; otherwise the server's
         * list, which may be empty.
         */
        private final List<Long> ids;

        public AddFavoriteUsersResult(boolean success, int resultCode, List<Long> ids) {
            this.success = success;
            this.resultCode = resultCode;
            this.ids = ids;
        }

        public boolean isSuccess() {
            return success;
        }

        /** 40001: over the favorite limit; 400: other error. */
        public int getResultCode() {
            return resultCode;
        }

        public List<Long> getIds() {
            return ids;
        }
    }

    private final List<Long> userIds;
    private final boolean addAll;

    public AddFavoriteUsersLoader(Context context, List<Long> userIds, boolean addAll) {
        super(context);
        this.userIds = userIds;
        this.addAll = addAll;
    }

    @Override
    public AddFavoriteUsersResult loadInBackground() {
        try {
            JSONObject json = new JSONObject();
            JSONArray ids = new JSONArray();
            // Ids are sent in list order, duplicates included; a null userIds list throws here and
            // ends in the failure result.
            for (Long id : userIds) ids.put(id);
            json.put("user_ids", ids);
            json.put("is_add_all", addAll);

            String responseText = ApiClient.postJson("favorite/add_favorite_users/", json);
            if (TextUtils.isEmpty(responseText)) return new AddFavoriteUsersResult(false, 0, null);

            JSONObject response = new JSONObject(responseText);
            // result_code defaults to 0 when it is absent, the same code used for local failures.
            int resultCode = response.optInt("result_code", 0);
            // The server's ids are read on failure too: the over-limit answer carries them.
            List<Long> favoriteIds = parseIds(response);
            return new AddFavoriteUsersResult(response.getBoolean("result"), resultCode, favoriteIds);
        } catch (Exception e) {
            return new AddFavoriteUsersResult(false, 0, null);
        }
    }

    static List<Long> parseIds(JSONObject response) throws org.json.JSONException {
        // isNull is true both for a missing key and for an explicit JSON null, so either gives
        // null rather than an empty list.
        if (response.isNull("favorite_ids")) {
            return null;
        }
        JSONArray array = response.getJSONArray("favorite_ids");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getLong throws on a non-numeric entry, and the exception reaches the caller's catch,
            // so one bad id fails the whole result.
            ids.add(array.getLong(i));
        }
        return ids;
    }
}
