/*
 * Posts to the personal board message delete endpoint with no parameters and reports whether the
 * server answered with a true "result". Empty replies, parse errors and exceptions all produce a
 * false success flag.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import app.network.ApiClient;

public class DeleteBoardMessageLoader extends BaseLoader<DeleteBoardMessageLoader.DeleteBoardMessageResult> {
    public class DeleteBoardMessageResult {
        public boolean success;

        public DeleteBoardMessageResult(boolean success) {
            this.success = success;
        }
    }

    public DeleteBoardMessageLoader(Context context) {
        super(context);
    }

    /**
     * Reads "result" strictly with getBoolean, so a missing key or a non-boolean value throws and
     * becomes false.
     */
    private DeleteBoardMessageResult parseResponse(String json) {
        try {
            JSONObject jsonResult = new JSONObject(json);
            return new DeleteBoardMessageResult(jsonResult.getBoolean("result"));
        } catch (Exception e) {
            return new DeleteBoardMessageResult(false);
        }
    }

    @Override
    public DeleteBoardMessageResult loadInBackground() {
        try {
            String json = ApiClient.post("board/delete_personal_board_message/", null, getContext());
            if (TextUtils.isEmpty(json)) {
                return new DeleteBoardMessageResult(false);
            }

            return parseResponse(json);
        } catch (Exception e) {
            return new DeleteBoardMessageResult(false);
        }
    }
}
