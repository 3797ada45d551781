/*
 * Logs in with the given idfa string by posting it as "idfa" to user/login_with_idfa/. It builds a
 * LoginWithIdfaResult from the reply: the user profile, session token, purchase and
 * age-verification state, VoIP push settings and coin count. parseResult treats result_code, user,
 * user_token, is_purchased and age_verification_status as required, so a missing one fails the
 * whole login. The other keys are optional and default to null or false. It also attaches
 * greeting-message settings to the parsed UserProfile before returning it.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.GreetingMailStatus;
import app.model2.UserProfile;
import app.network.ApiClient;

public class LoginWithIdfaLoader extends BaseLoader<LoginWithIdfaLoader.LoginWithIdfaResult> {

    public class LoginWithIdfaResult {
        public boolean success;
        public UserProfile user;
        public String userToken;
        public boolean isPurchased;
        public int ageVerificationStatus;
        /**
         * Boxed so that null can mean the reply had no needs_age_verification key, which differs
         * from false.
         */
        public Boolean needsAgeVerification;
        public boolean voipPushPermission;
        /**
         * Receive-window hours as sent by the server, or null when the reply omitted them.
         */
        public Integer voipPushStartHour;
        public Integer voipPushEndHour;
        public Integer coinNum;

        public LoginWithIdfaResult(boolean success,
                                   int resultCode,
                                   UserProfile user,
                                   String userToken,
                                   boolean isPurchased,
                                   int ageVerificationStatus,
                                   Boolean needsAgeVerification,
                                   boolean voipPushPermission,
                                   Integer voipPushStartHour,
                                   Integer voipPushEndHour,
                                   Integer coinNum) {
            this.success = success;
            this.user = user;
            this.userToken = userToken;
            this.isPurchased = isPurchased;
            this.ageVerificationStatus = ageVerificationStatus;
            this.needsAgeVerification = needsAgeVerification;
            this.voipPushPermission = voipPushPermission;
            this.voipPushStartHour = voipPushStartHour;
            this.voipPushEndHour = voipPushEndHour;
            this.coinNum = coinNum;
        }
    }

    private String idfa;

    public LoginWithIdfaLoader(Context context, String idfa) {
        super(context);
        this.idfa = idfa;
    }

    private LoginWithIdfaResult parseResult(String result) {
        try {
            JSONObject r = new JSONObject(result);
            boolean res = r.getBoolean("result");

            if (!res) {
                // A false "result" must still carry result_code. If it is missing, getInt throws
                // and the catch returns the all-default result instead.
                return new LoginWithIdfaResult(false, r.getInt("result_code"), null, null, false, 0, null, false, null, null, null);
            }

            int resultCode = r.getInt("result_code");
            // Required keys: if any of these is absent or of the wrong type, the read throws and
            // the login goes to the catch as a failure.
            UserProfile user = UserProfile.fromJson(r.getJSONObject("user"));
            String userToken = r.getString("user_token");
            boolean isPurchased = r.getBoolean("is_purchased");
            int ageVerificationStatus = r.getInt("age_verification_status");
            Boolean needsAgeVerification = null;
            if (r.has("needs_age_verification")) {
                needsAgeVerification = r.getBoolean("needs_age_verification");
            }
            // greeting_message may arrive as an array or as a single object. A missing key or JSON
            // null gives the factory's default settings instead.
            if (!r.isNull("greeting_message")) {
                try {
                    // getJSONArray throws JSONException when the value is an object, which drives
                    // the fallback below. If the value is neither an array nor an object, the
                    // fallback throws too and the login fails.
                    JSONArray gmArray = r.getJSONArray("greeting_message");
                    user.greetingMessage = GreetingMailStatus.GreetingFactory.fromJsonArray(gmArray);
                } catch (JSONException e) {
                    // 配列でない場合はオブジェクトとして読み込む
                    JSONObject gmObject = r.getJSONObject("greeting_message");
                    user.greetingMessage = GreetingMailStatus.GreetingFactory.fromJsonObject(gmObject);
                }
            } else {
                user.greetingMessage = GreetingMailStatus.GreetingFactory.createDefault();
            }
            boolean voipPushPermission = false;
            // Same boolean-or-number rule as the call permit flags: a numeric 1 reads as true and
            // 0 as false. An absent key leaves permission false.
            if (r.has("is_voip_push_permission")) {
                try {
                    voipPushPermission = r.getBoolean("is_voip_push_permission");
                } catch (JSONException e) {
                    // 数値で返された場合は0より大きければ許可とする
                    voipPushPermission = r.getInt("is_voip_push_permission") > 0;
                }
            }
            Integer voipPushStartHour = null;
            if (r.has("voip_push_receive_start_hour")) {
                voipPushStartHour = r.getInt("voip_push_receive_start_hour");
            }
            Integer voipPushEndHour = null;
            if (r.has("voip_push_receive_end_hour")) {
                voipPushEndHour = r.getInt("voip_push_receive_end_hour");
            }
            // coin_num stays null when absent, so callers can tell "not sent" from zero.
            Integer coinNum = null;
            if (r.has("coin_num")) {
                coinNum = r.getInt("coin_num");
            }
            return new LoginWithIdfaResult(
                    true,
                    resultCode,
                    user,
                    userToken,
                    isPurchased,
                    ageVerificationStatus,
                    needsAgeVerification,
                    voipPushPermission,
                    voipPushStartHour,
                    voipPushEndHour,
                    coinNum
            );
        } catch (Exception e) {
            return new LoginWithIdfaResult(false, 0, null, null, false, 0, null, false, null, null, null);
        }
    }

    @Override
    public LoginWithIdfaResult loadInBackground() {
        try {
            ArrayList<NameValuePair> pairs = new ArrayList<>();

            // Thrown only so that the catch turns a null idfa into a failed result without making
            // a request.
            if (idfa == null) {
                throw new InvalidParameterException("idfa is null.");
            }

            pairs.add(new BasicNameValuePair("idfa", idfa));

            String result = ApiClient.post("user/login_with_idfa/", pairs, getContext());

            if (TextUtils.isEmpty(result)) {
                return new LoginWithIdfaResult(false, 0, null, null, false, 0, null, false, null, null, null);
            }

            return parseResult(result);
        } catch (Exception e) {
            return new LoginWithIdfaResult(false, 0, null, null, false, 0, null, false, null, null, null);
        }
    }
}
