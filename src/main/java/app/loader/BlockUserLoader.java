/*
 * Asks the server to block a user by id and reports whether the JSON reply's "result" flag was
 * true. loadInBackground sends the id to user/block/ as the single form field "blockid", and
 * parseResult turns the reply into a BlockUserResult. A null id, an empty reply, unparsable JSON
 * or any thrown exception all give success false.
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

public class BlockUserLoader extends BaseLoader<BlockUserLoader.BlockUserResult> {

    public class BlockUserResult {
        public boolean success;

        public BlockUserResult(boolean success) {
            this.success = success;
        }
    }

    /**
     * Id of the user to block. It is boxed, so it can be null, and a null id is rejected before
     * any request is made.
     */
    private Long blockUserId;

    public BlockUserLoader(Context context, Long blockUserId) {
        super(context);
        this.blockUserId = blockUserId;
    }

    private BlockUserResult parseResult(String result) {
        try {
            JSONObject r = new JSONObject(result);
            boolean res = r.getBoolean("result");

            if (!res) {
                return new BlockUserResult(false);
            }

            return new BlockUserResult(true);
        } catch (Exception e) {
            return new BlockUserResult(false);
        }
    }

    @Override
    public BlockUserResult loadInBackground() {
        try {
            ArrayList<NameValuePair> pairs = new ArrayList<>();

            if (blockUserId == null) {
                // Thrown only to reach the catch below, which turns it into a failed result.
                throw new InvalidParameterException("blockUserId is null.");
            }

            pairs.add(new BasicNameValuePair("blockid", blockUserId.toString()));

            String result = ApiClient.post("user/block/", pairs, getContext());

            if (TextUtils.isEmpty(result)) {
                return new BlockUserResult(false);
            }

            return parseResult(result);
        } catch (Exception e) {
            return new BlockUserResult(false);
        }
    }
}
