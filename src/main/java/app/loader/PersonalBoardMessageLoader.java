/*
 * Loads one page of a user's personal board messages. The background load posts optional limit,
 * user ID and lastId fields, then parses the reply into a list of BoardMessage objects and a
 * lastId value. That lastId has the same form as the one the constructor sends. Any failure yields
 * success false with a null list and null lastId.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.model2.BoardMessage;
import app.network.ApiClient;

public class PersonalBoardMessageLoader extends BaseLoader<PersonalBoardMessageLoader.PersonalBoardMessageResult> {
    /**
     * Each of these three is optional; a null field is left out of the request entirely.
     */
    private Long lastId;
    private Integer limit;
    private Long userId;

    public class PersonalBoardMessageResult {
        public ArrayList<BoardMessage> boardMessages;
        public Long lastId;
        public boolean success;

        public PersonalBoardMessageResult(boolean success, ArrayList<BoardMessage> boardMessages, Long lastId) {
            this.success = success;
            this.boardMessages = boardMessages;
            this.lastId = lastId;
        }
    }

    public PersonalBoardMessageLoader(Context context, Long userId, Integer limit, Long lastId) {
        super(context);
        this.userId = userId;
        this.lastId = lastId;
        this.limit = limit;
    }

    private PersonalBoardMessageResult parseResponse(String json) {
        try {
            JSONObject jsonResult = new JSONObject(json);
            // A false "result" is a failure; a missing key throws and lands in the catch.
            if (!jsonResult.getBoolean("result")) {
                return new PersonalBoardMessageResult(false, null, null);
            }

            JSONArray boardMessages = jsonResult.getJSONArray("boardMessageList");
            ArrayList<BoardMessage> results = new ArrayList();

            // Entries that BoardMessage.fromJson returns as null are skipped, so three entries
            // with one rejected give a list of two.
            for (int i = 0; i < boardMessages.length(); i++) {
                BoardMessage boardMessage = BoardMessage.fromJson(boardMessages.getJSONObject(i));
                if (boardMessage != null) {
                    results.add(boardMessage);
                }
            }

            // lastId is read only when at least one message was kept. An empty page gives null,
            // and a non-empty page without a "lastId" field throws and fails the whole load.
            Long last = null;
            if (!results.isEmpty()) {
                last = Long.valueOf(jsonResult.getLong("lastId"));
            }

            return new PersonalBoardMessageResult(true, results, last);
        } catch (Exception e) {
            return new PersonalBoardMessageResult(false, null, null);
        }
    }

    @Override
    public PersonalBoardMessageResult loadInBackground() {
        try {
            ArrayList<NameValuePair> parameters = new ArrayList();
            if (this.limit != null) {
                parameters.add(new BasicNameValuePair("limit", this.limit.toString()));
            }

            if (this.userId != null) {
                parameters.add(new BasicNameValuePair("user_id", this.userId.toString()));
            }

            if (this.lastId != null) {
                // Sent under the camel-case key "lastId", while the other two keys are snake case.
                parameters.add(new BasicNameValuePair("lastId", this.lastId.toString()));
            }

            String json = ApiClient.post("board/get_personal_board_message/", parameters, getContext());

            if (TextUtils.isEmpty(json)) {
                return new PersonalBoardMessageResult(false, null, null);
            }

            return parseResponse(json);
        } catch (Exception e) {
            return new PersonalBoardMessageResult(false, null, null);
        }
    }
}
