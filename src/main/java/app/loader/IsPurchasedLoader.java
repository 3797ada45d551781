/*
 * Asks user/is_purchased whether the server marks the user as purchased. When it says yes,
 * is_purchased=true is recorded in the "postme_pref" shared preferences. loadInBackground posts an
 * empty form and hands a non-empty reply to parseResult. IsPurchasedResult keeps no fields, so the
 * preference write is the only lasting outcome.
 */
package app.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

public class IsPurchasedLoader extends BaseLoader<IsPurchasedLoader.IsPurchasedResult> {

    public class IsPurchasedResult {
        public IsPurchasedResult(boolean success, boolean pv) {
        }
    }

    public IsPurchasedLoader(Context context) {
        super(context);
    }

    private IsPurchasedResult parseResult(String result) {
        try {
            JSONObject r = new JSONObject(result);
            boolean res = r.getBoolean("result");

            if (!res) {
                return new IsPurchasedResult(false, false);
            }

            // A false is_purchased never clears the stored flag; the preference only ever moves
            // from absent or false to true.
            if (getContext() != null) {
                if (r.getBoolean("is_purchased")) {
                    SharedPreferences pref = getContext().getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("is_purchased", true);
                    editor.apply();
                }
            }

            // If the key is missing, getBoolean throws and the catch returns failure.
            return new IsPurchasedResult(true, r.getBoolean("is_purchased"));
        } catch (Exception e) {
            return new IsPurchasedResult(false, false);
        }
    }

    @Override
    public IsPurchasedResult loadInBackground() {
        try {
            ArrayList<NameValuePair> pairs = new ArrayList<>();

            String result = ApiClient.post("user/is_purchased", pairs, getContext());

            if (TextUtils.isEmpty(result)) {
                return new IsPurchasedResult(false, false);
            }

            return parseResult(result);
        } catch (Exception e) {
            return new IsPurchasedResult(false, false);
        }
    }
}
