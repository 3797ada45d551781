/*
 * Posts an optional user id and the auto-delete flag to favorite/delete_favorite_user/ during a
 * background load and returns the outcome with the server's current favorite ids. Failures of
 * every kind collapse to success false, code 0 and null ids, and the ids are parsed by
 * AddFavoriteUsersLoader.parseIds.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.List;

import app.network.ApiClient;

/**
 * お気に入りユーザーを削除するAPI
 * Deletes one user from the server's favorites, or with autoDelete (and no user) lets the server
 * drop favorites automatically; returns the server's favorite ids.
 */
public class DeleteFavoriteUserLoader extends BaseLoader<DeleteFavoriteUserLoader.DeleteFavoriteUserResult> {

    public static class DeleteFavoriteUserResult {
        private final boolean success;
        private final int resultCode;
        private final List<Long> ids;

        public DeleteFavoriteUserResult(boolean success, int resultCode, List<Long> ids) {
            this.success = success;
            this.resultCode = resultCode;
            this.ids = ids;
        }

        public boolean isSuccess() {
            return success;
        }

        /** 500: other error. */
        public int getResultCode() {
            return resultCode;
        }

        public List<Long> getIds() {
            return ids;
        }
    }

    /**
     * Null means no user_id key is sent at all, as in the auto-delete case.
     */
    private final Long userId;
    private final boolean autoDelete;

    public DeleteFavoriteUserLoader(Context context, Long userId, boolean autoDelete) {
        super(context);
        this.userId = userId;
        this.autoDelete = autoDelete;
    }

    @Override
    public DeleteFavoriteUserResult loadInBackground() {
        try {
            JSONObject json = new JSONObject();
            if (userId != null) {
                // The id is unboxed so the JSON holds a plain number.
                json.put("user_id", userId.longValue());
            }
            json.put("is_auto_delete", autoDelete);

            String responseText = ApiClient.postJson("favorite/delete_favorite_user/", json);
            if (TextUtils.isEmpty(responseText)) return new DeleteFavoriteUserResult(false, 0, null);

            JSONObject response = new JSONObject(responseText);
            // getBoolean throws when result is missing, and the catch turns that into the failure
            // result; result_code defaults to 0.
            return new DeleteFavoriteUserResult(response.getBoolean("result"), response.optInt("result_code", 0),
                    AddFavoriteUsersLoader.parseIds(response));
        } catch (Exception e) {
            return new DeleteFavoriteUserResult(false, 0, null);
        }
    }
}
