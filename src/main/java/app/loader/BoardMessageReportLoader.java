/*
 * Reports a board message to the server. The background load posts the message ID, a free-text
 * comment and a numeric report type to the report endpoint, and reduces the reply to a single
 * success flag. A missing ID, an empty reply and a parse error each yield success false rather
 * than throwing.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;
import app.report.UserReportType;

public class BoardMessageReportLoader extends BaseLoader<BoardMessageReportLoader.BoardMessageReportResult> {
    private Long boardMessageId;
    private String comment;
    /**
     * May be null; the request then uses the OTHERS type's value instead.
     */
    private final UserReportType reportType;

    public class BoardMessageReportResult {
        public boolean success;

        public BoardMessageReportResult(boolean success) {
            this.success = success;
        }
    }

    public BoardMessageReportLoader(Context context, Long boardMessageId, String comment, UserReportType reportType) {
        super(context);
        this.boardMessageId = boardMessageId;
        this.comment = comment;
        this.reportType = reportType;
    }

    /**
     * Success is the boolean "result" field; a missing field or a reply that is not JSON yields
     * false.
     */
    private BoardMessageReportResult parseResponse(String json) {
        try {
            return new BoardMessageReportResult(new JSONObject(json).getBoolean("result"));
        } catch (Exception e) {
            return new BoardMessageReportResult(false);
        }
    }

    @Override
    public BoardMessageReportResult loadInBackground() {
        try {
            ArrayList<NameValuePair> parameters = new ArrayList();
            if (this.boardMessageId != null) {
                parameters.add(new BasicNameValuePair("board_message_id", this.boardMessageId.toString()));
                parameters.add(new BasicNameValuePair("comment", this.comment));
                // The type goes out as a decimal string, built by appending the value to an empty
                // string.
                parameters.add(new BasicNameValuePair("type", "" + (this.reportType != null ? this.reportType.getValue() : UserReportType.OTHERS.getValue())));
                String json = ApiClient.post("board/report_board_message", parameters, getContext());
                if (TextUtils.isEmpty(json)) {
                    return new BoardMessageReportResult(false);
                }
                return parseResponse(json);
            }
            // Thrown only to reach the catch below, so a null ID also ends as a plain failure
            // result.
            throw new InvalidParameterException("boardMessageId is null.");
        } catch (Exception e) {
            return new BoardMessageReportResult(false);
        }
    }
}
