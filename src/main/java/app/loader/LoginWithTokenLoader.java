/*
 * Logs an existing user back in with a stored name and token. loadInBackground posts user_name,
 * user_token and idfa to user/login_with_token/ and passes a non-empty body to parseResult. When
 * the response reports success, parseResult builds the UserProfile and attaches a greeting setting
 * parsed from either an array or an object. It also collects the purchase flag, age verification,
 * the VoIP push window and the coin count into a LoginResult. Empty responses, exceptions and
 * unparseable bodies all produce a LoginResult with success false, a null profile and code 0,
 * while a body with result false keeps its result_code.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.GreetingMailStatus;
import app.model2.UserProfile;
import app.network.ApiClient;

/**
 * トークンを使ってログインするAPIのロードを実行するクラスです。<br/>
 * ユーザー名とユーザートークンを使ってログイン処理を実行し、
 * 結果をLoginResultで返します。
 */
public class LoginWithTokenLoader extends BaseLoader<LoginWithTokenLoader.LoginResult> {
    // ログイン対象となるユーザー名
    private String userName;
    // ログイン対象となるユーザー名のトークン
    private String userToken;
    // 登録端末のIdfa
    private String advertisingId;

    /**
     * コンストラクタ<br/>
     * ログイン処理を実行します。
     * @param context Context
     * @param advertisingId デバイスのIdfa
     * @param userName ユーザー名
     * @param userToken ユーザートークン
     */
    public LoginWithTokenLoader(Context context, String advertisingId, String userName, String userToken) {
        super(context);
        this.advertisingId = advertisingId;
        this.userName = userName;
        this.userToken = userToken;
    }

    /**
     * APIのレスポンスをLoginResultにパースして返します。
     * @param response APIのレスポンス
     * @return APIのレスポンスをパースした結果
     */
    private LoginResult parseResult(String response) {
        try {
            JSONObject o = new JSONObject(response);
            boolean result = o.getBoolean("result");
            if (result) {
                // result_code, user, is_purchased and age_verification_status are all required on
                // success; if any is absent, the outer catch returns a failed result even though
                // the server said true.
                int resultCode = o.getInt("result_code");
                UserProfile profile = UserProfile.fromJson(o.getJSONObject("user"));
                boolean purchased = o.getBoolean("is_purchased");
                int ageVerificationStatus = o.getInt("age_verification_status");
                // Stays null when the key is absent, so callers can tell an unsent flag from
                // false.
                Boolean needsAgeVerification = null;
                if (o.has("needs_age_verification")) {
                    needsAgeVerification = o.getBoolean("needs_age_verification");
                }

                // JSONオブジェクトの場合とJSON配列で渡された場合の2パターンに対応したパースを行う
                JSONObject greetingObject;
                JSONArray greetingArray;
                GreetingMailStatus greeting;
                // isNull is true both for a missing key and for a JSON null, and either case falls
                // back to the default greeting.
                if (!o.isNull("greeting_message")) {
                    try {
                        // getJSONArray throws JSONException when the value is an object, which
                        // sends parsing to the object branch. A value that is neither also makes
                        // getJSONObject throw, and that ends in the outer failure.
                        greetingArray = o.getJSONArray("greeting_message");
                        greeting = GreetingMailStatus.GreetingFactory.fromJsonArray(greetingArray);
                    } catch (JSONException e) {
                        greetingObject = o.getJSONObject("greeting_message");
                        greeting = GreetingMailStatus.GreetingFactory.fromJsonObject(greetingObject);
                    }
                } else {
                    greeting = GreetingMailStatus.GreetingFactory.createDefault();
                }

                // The greeting is stored on the profile itself, not on LoginResult.
                profile.greetingMessage = greeting;

                try {
                    // getBoolean accepts a JSON boolean or the strings "true" and "false". A
                    // numeric flag makes it throw, and the catch below then repeats these reads.
                    boolean voipPushPermission = o.has("is_voip_push_permission") ? o.getBoolean("is_voip_push_permission") : false;

                    // Each hour and the coin count stays null when its key is absent. A value
                    // present but not numeric throws here, and because the catch branch repeats
                    // the same getInt reads, the failure ends in the outer catch.
                    Integer startTime = o.has("voip_push_receive_start_hour") ? o.getInt("voip_push_receive_start_hour") : null;
                    Integer endTime = o.has("voip_push_receive_end_hour") ? o.getInt("voip_push_receive_end_hour") : null;
                    Integer coinNum = o.has("coin_num") ? o.getInt("coin_num") : null;

                    return new LoginResult(
                            true, resultCode, profile, purchased, ageVerificationStatus, needsAgeVerification,
                            voipPushPermission, startTime, endTime, coinNum
                    );
                } catch (JSONException e) {
                    // 着信フラグが数値で渡された場合
                    boolean voipPushPermission = o.has("is_voip_push_permission") && o.getInt("is_voip_push_permission") > 0;

                    Integer startTime = o.has("voip_push_receive_start_hour") ? o.getInt("voip_push_receive_start_hour") : null;
                    Integer endTime = o.has("voip_push_receive_end_hour") ? o.getInt("voip_push_receive_end_hour") : null;
                    Integer coinNum = o.has("coin_num") ? o.getInt("coin_num") : null;

                    return new LoginResult(
                            true, resultCode, profile, purchased, ageVerificationStatus, needsAgeVerification,
                            voipPushPermission, startTime, endTime, coinNum
                    );
                }
            } else {
                // With result false, only the server's result_code is kept, and every other field
                // is null, false or 0.
                return new LoginResult(false, o.getInt("result_code"), null, false, 0, null, false, null, null, null);
            }
        } catch (Exception e) {
            return new LoginResult(false, 0, null, false, 0, null, false, null, null, null);
        }
    }

    @Override
    public LoginResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("user_name", userName));
            params.add(new BasicNameValuePair("user_token", userToken));
            params.add(new BasicNameValuePair("idfa", advertisingId));
            String response = ApiClient.post("user/login_with_token/", params, getContext());
            // An empty body is reported like an exception, with code 0.
            if (TextUtils.isEmpty(response)) {
                return new LoginResult(false, 0, null, false, 0, null, false, null, null, null);
            }

            return parseResult(response);
        } catch (Exception e) {
            return new LoginResult(false, 0, null, false, 0, null, false, null, null, null);
        }
    }

    /**
     * ログイン処理の実行結果を保持するクラスです。
     */
    public class LoginResult {
        // 実行結果resultがtrueか
        public boolean success;
        // 実行結果のレスポンスコード
        public int resultCode;
        // ユーザー情報
        public UserProfile profile;
        // 購入済みフラグ
        public boolean purchased;
        // 年齢確認ステータス
        public int ageVerificationStatus;
        // 年齢確認が必要か
        public Boolean needsAgeVerification;
        // 着信フラグ
        public boolean voipPushPermission;
        // 開始時間
        public Integer voipReceiveStartHour;
        // 終了時間
        public Integer voipReceiveEndHour;
        // コイン数
        public Integer coinNum;

        /**
         * コンストラクタ
         * @param success 実行結果のresultがtrueか
         * @param resultCode 実行結果のレスポンスコード
         * @param profile ユーザー情報
         * @param purchased 購入済みフラグ
         * @param ageVerificationStatus 年齢確認ステータス
         * @param needsAgeVerification 年齢確認が必要か
         * @param voipPushPermission 着信フラグ
         * @param voipReceiveStartHour 開始時間
         * @param voipReceiveEndHour 終了時間
         * @param coinNum コイン数
         */
        public LoginResult(boolean success, int resultCode, UserProfile profile, boolean purchased, int ageVerificationStatus, Boolean needsAgeVerification, boolean voipPushPermission, Integer voipReceiveStartHour, Integer voipReceiveEndHour, Integer coinNum) {
            this.success = success;
            this.resultCode = resultCode;
            this.profile = profile;
            this.purchased = purchased;
            this.ageVerificationStatus = ageVerificationStatus;
            this.needsAgeVerification = needsAgeVerification;
            this.voipPushPermission = voipPushPermission;
            this.voipReceiveStartHour = voipReceiveStartHour;
            this.voipReceiveEndHour = voipReceiveEndHour;
            this.coinNum = coinNum;
        }
    }
}
