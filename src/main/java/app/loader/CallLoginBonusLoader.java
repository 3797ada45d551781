/*
 * Calls the user/call_login_bonus/ endpoint with an empty form and unpacks the JSON reply into a
 * CallLoginBonusResult with point totals, the bonus schedule and the last login time.
 * loadInBackground handles an empty reply or a thrown exception, and parseResult handles the reply
 * body. Both fall back to a result with success false and null or zero fields. When the server
 * sets "result" false, result_code and added_point_num are still read so the caller can see them.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;
import app.util2.DateUtils;

public class CallLoginBonusLoader extends BaseLoader<CallLoginBonusLoader.CallLoginBonusResult> {

    public class CallLoginBonusResult {
        public boolean success;
        public Integer updatedPointNum;
        public Integer loginBonusCount;
        public int[] loginBonusNums;
        public int resultCode;
        public int addedPointNum;
        public int loginCount;
        public Long lastLoginDate;

        public CallLoginBonusResult(boolean success, Integer updatedPointNum, Integer bonusPointNum, Integer loginBonusCount, int[] loginBonusNums, int resultCode, int addedPointNum, int loginCount, Long lastLoginDate) {
            this.success = success;
            this.updatedPointNum = updatedPointNum;
            this.loginBonusCount = loginBonusCount;
            this.loginBonusNums = loginBonusNums;
            this.resultCode = resultCode;
            this.addedPointNum = addedPointNum;
            this.loginCount = loginCount;
            this.lastLoginDate = lastLoginDate;
        }
    }

    public CallLoginBonusLoader(Context context) {
        super(context);
    }

    private CallLoginBonusResult parseResult(String result) {
        try {
            JSONObject r = new JSONObject(result);
            boolean res = r.getBoolean("result");

            if (!res) {
                int resultCode = 0;
                if (r.has("result_code")) {
                    resultCode = r.getInt("result_code");
                }
                int addedPointNum = 0;
                if (r.has("added_point_num")) {
                    addedPointNum = r.getInt("added_point_num");
                }
                // This failure branch keeps result_code and added_point_num from the reply. Absent
                // keys leave both at 0, and every other field is null or 0.
                return new CallLoginBonusResult(false, null, null, null, null, resultCode, addedPointNum, 0, null);
            }

            Integer updatedPointNum = 0;
            Integer bonusPointNum = 0;
            Integer loginCount = 0;
            if (r.has("updated_point_num")) {
                updatedPointNum = r.getInt("updated_point_num");
            }
            if (r.has("bonus_point_num")) {
                bonusPointNum = r.getInt("bonus_point_num");
            }
            if (r.has("login_bonus_count")) {
                // Stored in the variable loginCount, which feeds the result's loginBonusCount
                // field.
                loginCount = r.getInt("login_bonus_count");
            }
            int loginBonusRemainingCount = 0;
            if (r.has("login_count")) {
                // The "login_count" value goes into loginBonusRemainingCount and ends up in the
                // result's loginCount field.
                loginBonusRemainingCount = r.getInt("login_count");
            }
            int[] loginBonusNums = null;
            if (r.has("login_bonus_num")) {
                // login_bonus_num is read as an object keyed "1", "2", ... rather than as an
                // array, and its entry count sizes the array. For example {"1":10,"2":20,"3":50}
                // becomes [10, 20, 50]. A gap in the keys, such as "1" and "3" only, makes getInt
                // throw, and the whole parse fails.
                JSONObject bonusNumObj = r.getJSONObject("login_bonus_num");
                loginBonusNums = new int[bonusNumObj.length()];
                for (int i = 0, len = bonusNumObj.length(); i < len; i++) {
                    loginBonusNums[i] = bonusNumObj.getInt(String.valueOf(i + 1));
                }
            }
            int resultCode = 0;
            if (r.has("result_code")) {
                resultCode = r.getInt("result_code");
            }
            int addedPointNum = 0;
            if (r.has("added_point_num")) {
                addedPointNum = r.getInt("added_point_num");
            }
            Long lastLoginDate = null;
            if (r.has("last_login_date")) {
                // The timestamp is read as Tokyo time by DateUtils and stored as epoch
                // milliseconds. If the parse returns null, lastLoginDate stays null and the result
                // still succeeds.
                Date date = DateUtils.parseTokyoDateTime(r.getString("last_login_date"));
                if (date != null) {
                    lastLoginDate = date.getTime();
                }
            }
            return new CallLoginBonusResult(true, updatedPointNum, bonusPointNum, loginCount, loginBonusNums, resultCode, addedPointNum, loginBonusRemainingCount, lastLoginDate);
        } catch (Exception e) {
            return new CallLoginBonusResult(false, null, null, null, null, 0, 0, 0, null);
        }
    }

    @Override
    public CallLoginBonusResult loadInBackground() {
        try {
            ArrayList<NameValuePair> pairs = new ArrayList<>();

            String result = ApiClient.post("user/call_login_bonus/", pairs, getContext());

            if (TextUtils.isEmpty(result)) {
                return new CallLoginBonusResult(false, null, null, null, null, 0, 0, 0, null);
            }

            return parseResult(result);
        } catch (Exception e) {
            return new CallLoginBonusResult(false, null, null, null, null, 0, 0, 0, null);
        }
    }
}
