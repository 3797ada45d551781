/*
 * Fetches one page of bulletin-board messages from the server on a loader's background thread.
 * loadInBackground turns every non-null filter field into a form parameter, posts them to the
 * board endpoint, and hands a non-empty body to parseResponse, which builds the list of Message
 * objects. Every path ends in a BoardMessageResult. A server refusal, an empty body or any
 * exception gives success false with a null list, while success true always carries a list,
 * possibly empty.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.model2.Message;
import app.network.ApiClient;

/** 掲示板メッセージ一覧を取得 */
public class BoardMessageLoader extends BaseLoader<BoardMessageLoader.BoardMessageResult> {
    private Integer genderType;
    private String size;
    private Integer minAge;
    private Integer maxAge;
    private Integer limit;
    private Integer offset;

    public class BoardMessageResult {
        public boolean success;
        public ArrayList<Message> messages;
        public BoardMessageResult(boolean success, ArrayList<Message> messages) {
            this.success = success;
            this.messages = messages;
        }
    }

    /**
     * Arguments arrive as genderType, minAge, maxAge, size, limit, offset, which is not the field
     * order, so callers must follow this signature. Any of them may be null to leave that filter
     * out of the request.
     */
    public BoardMessageLoader(
            Context context,
            Integer genderType,
            Integer minAge,
            Integer maxAge,
            String size,
            Integer limit,
            Integer offset
    ) {
        super(context);
        this.genderType = genderType;
        this.size = size;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.limit = limit;
        this.offset = offset;
    }

    /**
     * A missing or non-boolean "result" reads as false and ends the parse as a failure. A
     * malformed entry in the list throws, which turns the whole page into a failure rather than a
     * partial list.
     */
    private BoardMessageResult parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean result = json.optBoolean("result");
            if (!result)
                return new BoardMessageResult(false, null);

            JSONArray json_array = null;
            // isNull is true both for an absent key and for JSON null, so either case yields
            // success with an empty list.
            if (!json.isNull("BoardMessageList")) {
                json_array = json.getJSONArray("BoardMessageList");
            }
            ArrayList<Message> messages = new ArrayList<>();
            if (json_array != null) {
                for (int i = 0; i < json_array.length(); ++i) {
                    Message message = Message.fromJson(json_array.getJSONObject(i));
                    // Entries that Message.fromJson rejects with null are skipped, so three
                    // entries with one rejected give a list of two.
                    if (message != null) {
                        messages.add(message);
                    }
                }
            }
            return new BoardMessageResult(true, messages);

        } catch (Exception e) {
            return new BoardMessageResult(false, null);
        }
    }

    /**
     * Parameters are added in a fixed order and only when set. For example, minAge 20 with
     * everything else null sends just min_age=20.
     */
    @Override
    public BoardMessageResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            if (genderType != null) {
                params.add(new BasicNameValuePair("gendertype", genderType.toString()));
            }
            if (minAge != null) {
                params.add(new BasicNameValuePair("min_age", minAge.toString()));
            }
            if (maxAge != null) {
                params.add(new BasicNameValuePair("max_age", maxAge.toString()));
            }
            if (limit != null) {
                params.add(new BasicNameValuePair("limit", limit.toString()));
            }
            if (offset != null) {
                params.add(new BasicNameValuePair("offset", offset.toString()));
            }
            if (size != null) {
                params.add(new BasicNameValuePair("size", size.toString()));
            }

            String response = ApiClient.post("board/board_messages/", params, getContext());
            if (TextUtils.isEmpty(response)) {
                return new BoardMessageResult(false, null);
            }
            return parseResponse(response);

        } catch (Exception e) {
            return new BoardMessageResult(false, null);
        }
    }
}
