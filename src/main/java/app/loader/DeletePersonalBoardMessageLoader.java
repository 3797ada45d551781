/*
 * Deletes one personal board message by posting its ID to the delete endpoint in the background,
 * and reduces the reply to a success flag. The primitive ID cannot be null, so there is no input
 * check; any failure along the way becomes success false.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

public class DeletePersonalBoardMessageLoader extends BaseLoader<DeletePersonalBoardMessageLoader.DeletePersonalBoardMessageResult> {
    /**
     * Fixed at construction and sent as its decimal string, e.g. 123 becomes "123".
     */
    private long boardMessageId;

    public class DeletePersonalBoardMessageResult {
        public boolean success;

        public DeletePersonalBoardMessageResult(boolean success) {
            this.success = success;
        }
    }

    public DeletePersonalBoardMessageLoader(Context context, long boardMessageId) {
        super(context);
        this.boardMessageId = boardMessageId;
    }

    private DeletePersonalBoardMessageResult parseResponse(String json) {
        try {
            JSONObject jsonResult = new JSONObject(json);
            return new DeletePersonalBoardMessageResult(jsonResult.getBoolean("result"));
        } catch (Exception e) {
            return new DeletePersonalBoardMessageResult(false);
        }
    }

    @Override
    public DeletePersonalBoardMessageResult loadInBackground() {
        try {
            ArrayList<NameValuePair> parameters = new ArrayList();
            parameters.add(new BasicNameValuePair("board_message_id", String.valueOf(this.boardMessageId)));

            String json = ApiClient.post("board/delete_personal_board_message/", parameters, getContext());

            // An empty or null reply counts as failure without any attempt to parse it.
            if (TextUtils.isEmpty(json)) {
                return new DeletePersonalBoardMessageResult(false);
            }

            return parseResponse(json);
        } catch (Exception e) {
            return new DeletePersonalBoardMessageResult(false);
        }
    }
}
