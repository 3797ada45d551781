/*
 * Unblocks either one user or all blocked users, depending on whether a user ID was given, and
 * reports the server's boolean "result" as success.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

public class UnblockUserLoader extends BaseLoader<UnblockUserLoader.UnblockUserResult> {
    /**
     * Null selects unblock-all: the request then carries all=true instead of user_id.
     */
    private Long userId;

    public class UnblockUserResult {
        public boolean success;

        public UnblockUserResult(boolean success) {
            this.success = success;
        }
    }

    public UnblockUserLoader(Context context, Long userId) {
        super(context);
        this.userId = userId;
    }

    private UnblockUserResult parseResponse(String json) {
        try {
            return new UnblockUserResult(new JSONObject(json).getBoolean("result"));
        } catch (Exception e) {
            return new UnblockUserResult(false);
        }
    }

    @Override
    public UnblockUserResult loadInBackground() {
        try {
            ArrayList<NameValuePair> parameters = new ArrayList();
            if (this.userId == null) {
                // String.valueOf(true) sends the literal "true", not the "1" that the search
                // loaders send for booleans.
                parameters.add(new BasicNameValuePair("all", String.valueOf(true)));
            } else {
                parameters.add(new BasicNameValuePair("user_id", this.userId.toString()));
            }
            String json = ApiClient.post("user/un_block", parameters, getContext());
            // An empty reply, a missing "result" field and any exception all give success false.
            if (TextUtils.isEmpty(json)) {
                return new UnblockUserResult(false);
            }
            return parseResponse(json);
        } catch (Exception e) {
            return new UnblockUserResult(false);
        }
    }
}
