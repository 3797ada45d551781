/*
 * Posts an empty parameter list to setting/get_app_settings/ and reads the is_test_mode flag from
 * the answer. success is true only when the body is non-empty, parses, and has result true. Every
 * other case, including any exception, returns (false, false), so test mode reads as off whenever
 * the call fails.
 */
package setting;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;

import app.loader.BaseLoader;
import app.network.ApiClient;

/**
 * アプリ設定を取得するAPI
 * Reads the account's app settings; value is the test-mode flag.
 */
public class AppSettingsLoader extends BaseLoader<AppSettingsLoader.AppSettingsResult> {

    public static class AppSettingsResult {
        public boolean success;
        /**
         * False whenever success is false, and also when a successful answer lacks is_test_mode.
         */
        public boolean value;

        public AppSettingsResult(boolean success, boolean value) {
            this.success = success;
            this.value = value;
        }
    }

    public AppSettingsLoader(Context context) {
        super(context);
    }

    @Override
    public AppSettingsResult loadInBackground() {
        try {
            String responseText = ApiClient.post("setting/get_app_settings/", new ArrayList<NameValuePair>(), getContext());
            if (TextUtils.isEmpty(responseText)) return new AppSettingsResult(false, false);

            JSONObject response = new JSONObject(responseText);
            // A refusal keeps no result code; it looks the same as a network failure.
            if (!response.getBoolean("result")) return new AppSettingsResult(false, false);
            return new AppSettingsResult(true, response.optBoolean("is_test_mode", false));
        } catch (Exception e) {
            return new AppSettingsResult(false, false);
        }
    }
}
