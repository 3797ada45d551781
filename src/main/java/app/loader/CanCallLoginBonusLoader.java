/*
 * Asks user/can_call_login_bonus/ whether the login bonus can be claimed and unpacks the reply
 * into a CanCallLoginBonusResult. loadInBackground posts an empty form and passes a non-empty
 * reply to parseResult. A failure at either stage gives the same default: success false,
 * resultCode 0, canCallLoginBonus false, loginBonusCount 0, no bonus array and addedPointNum -1.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

public class CanCallLoginBonusLoader extends BaseLoader<CanCallLoginBonusLoader.CanCallLoginBonusResult> {

    public class CanCallLoginBonusResult {
        public boolean success;
        public int resultCode;
        public boolean canCallLoginBonus;
        public Integer loginBonusCount;
        public int[] loginBonusNums;
        public int addedPointNum;

        public CanCallLoginBonusResult(boolean success, int resultCode, boolean canCallLoginBonus, Integer loginBonusCount, int[] loginBonusNums, int addedPointNum) {
            this.success = success;
            this.resultCode = resultCode;
            this.canCallLoginBonus = canCallLoginBonus;
            this.loginBonusCount = loginBonusCount;
            this.loginBonusNums = loginBonusNums;
            this.addedPointNum = addedPointNum;
        }
    }

    public CanCallLoginBonusLoader(Context context) {
        super(context);
    }

    private CanCallLoginBonusResult parseResult(String result) {
        try {
            JSONObject r = new JSONObject(result);
            boolean res = r.getBoolean("result");
            if (!res) {
                // Unlike CallLoginBonusLoader, a false "result" here discards result_code and
                // added_point_num and returns the fixed default.
                return new CanCallLoginBonusResult(false, 0, false, 0, null, -1);
            }

            int resultCode = 0;
            if (r.has("result_code")) {
                resultCode = r.getInt("result_code");
            }
            boolean canCallLoginBonus = false;
            if (r.has("can_call_login_bonus")) {
                canCallLoginBonus = r.getBoolean("can_call_login_bonus");
            }
            // A reply without login_bonus_count gives 0, not null, even though the field is boxed.
            Integer loginBonusCount = 0;
            if (r.has("login_bonus_count")) {
                loginBonusCount = r.getInt("login_bonus_count");
            }
            int[] loginBonusNums = null;
            if (r.has("login_bonus_num")) {
                // Same keyed-object layout as CallLoginBonusLoader: {"1":5,"2":10} becomes [5,
                // 10]. A key missing from the "1".."n" run fails the whole parse.
                JSONObject bonusNumObj = r.getJSONObject("login_bonus_num");
                loginBonusNums = new int[bonusNumObj.length()];
                for (int i = 0, len = bonusNumObj.length(); i < len; i++) {
                    loginBonusNums[i] = bonusNumObj.getInt(String.valueOf(i + 1));
                }
            }
            // Defaults to -1 rather than 0, so a reply with no added_point_num differs from an
            // explicit 0.
            int addedPointNum = -1;
            if (r.has("added_point_num")) {
                addedPointNum = r.getInt("added_point_num");
            }
            return new CanCallLoginBonusResult(true, resultCode, canCallLoginBonus, loginBonusCount, loginBonusNums, addedPointNum);
        } catch (Exception e) {
            return new CanCallLoginBonusResult(false, 0, false, 0, null, -1);
        }
    }

    @Override
    public CanCallLoginBonusResult loadInBackground() {
        try {
            ArrayList<NameValuePair> pairs = new ArrayList<>();

            String result = ApiClient.post("user/can_call_login_bonus/", pairs, getContext());

            if (TextUtils.isEmpty(result)) {
                return new CanCallLoginBonusResult(false, 0, false, 0, null, -1);
            }

            return parseResult(result);
        } catch (Exception e) {
            return new CanCallLoginBonusResult(false, 0, false, 0, null, -1);
        }
    }
}
