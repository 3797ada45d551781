/*
 * Reports a user to the server. The background load posts the user's ID, a message, a block flag
 * and a numeric report type to the report endpoint, and turns the reply's "result" into a success
 * flag. A null user ID fails before any request, and an empty reply or any exception also yields
 * success false.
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

public class UserReportLoader extends BaseLoader<UserReportLoader.UserReportResult> {
    /**
     * Sent under block_partner as "1" when true and "0" when false.
     */
    private boolean blockPartner;
    private String message;
    /**
     * May be null; the request then uses the OTHERS type's value instead.
     */
    private final UserReportType reportType;
    private Long userId;

    public class UserReportResult {
        public boolean success;

        public UserReportResult(boolean success) {
            this.success = success;
        }
    }

    public UserReportLoader(Context context, Long userId, String message, boolean blockPartner, UserReportType reportType) {
        super(context);
        this.userId = userId;
        this.message = message;
        this.blockPartner = blockPartner;
        this.reportType = reportType;
    }

    private UserReportResult parseResponse(String json) {
        try {
            JSONObject jsonResult = new JSONObject(json);
            // A missing or non-boolean "result" throws inside the try and also gives false.
            if (!jsonResult.getBoolean("result")) {
                return new UserReportResult(false);
            }
            return new UserReportResult(true);
        } catch (Exception e) {
            return new UserReportResult(false);
        }
    }

    @Override
    public UserReportResult loadInBackground() {
        try {
            ArrayList<NameValuePair> parameters = new ArrayList();
            if (this.userId != null) {
                String value;
                // The reported user's ID goes under the key "id".
                parameters.add(new BasicNameValuePair("id", this.userId.toString()));
                parameters.add(new BasicNameValuePair("message", this.message));
                String str = "block_partner";
                if (this.blockPartner) {
                    value = "1";
                } else {
                    value = "0";
                }
                parameters.add(new BasicNameValuePair(str, value));
                parameters.add(new BasicNameValuePair("type", "" + (this.reportType != null ? this.reportType.getValue() : UserReportType.OTHERS.getValue())));
                String json = ApiClient.post("report/user/", parameters, getContext());

                if (TextUtils.isEmpty(json)) {
                    return new UserReportResult(false);
                }

                return parseResponse(json);
            }

            // Reached only for a null ID; the catch turns it into a failure result.
            throw new InvalidParameterException("userId is null.");
        } catch (Exception e) {
            return new UserReportResult(false);
        }
    }
}
