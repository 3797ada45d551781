/*
 * Registers a new user: loadInBackground builds form parameters from the values stored by the
 * constructor, posts them to the user/create/ endpoint through ApiClient, and hands a non-empty
 * response to parseResult, which turns the JSON into a CreateUserResult. An empty response, a
 * thrown exception and a malformed body all yield a result with success false and a null profile
 * and token, and no exception reaches the caller, so callers only need to check success. The
 * constructor only stores the fields, and no network work happens until the loader runs.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.model.gender.Gender;
import app.model2.UserProfile;
import app.network.ApiClient;
import app.util.AppConfig;
import app.util2.DateUtils;

/**
 * 新しいユーザーを作成するAPIのロードを実行するクラスです。<br/>
 * ユーザー情報を作成し、結果をCreateUserResultで返します。
 */
public class CreateUserLoader extends BaseLoader<CreateUserLoader.CreateUserResult> {
    // ユーザーのニックネーム
    private String name;
    // 登録端末のIdfa
    private String advertisingId;
    // 都道府県ID
    private Long prefectureId;
    // 性別タイプ
    private Gender gender;
    // 生年月日
    private Date birthday;

    /**
     * コンストラクタ<br/>
     * ユーザー作成を実行します。
     * @param context Context
     * @param name ユーザーのニックネーム
     * @param advertisingId Idfa
     * @param prefectureId 都道府県ID
     * @param gender 性別
     * @param birthday 生年月日
     */
    public CreateUserLoader(Context context, String name, String advertisingId, Long prefectureId,
                            Gender gender, Date birthday) {
        super(context);
        this.name = name;
        this.advertisingId = advertisingId;
        // prefectureId must be non-null by the time loadInBackground runs, because its toString()
        // is called there; a null makes that call throw, and the catch returns a failed result.
        this.prefectureId = prefectureId;
        this.gender = gender;
        this.birthday = birthday;
    }

    /**
     * APIのレスポンスをCreateUserResultにパースして返します。
     * @param response APIのレスポンス
     * @return APIのレスポンスをパースした結果
     */
    private CreateUserResult parseResult(String response) {
        try {
            // On result true, result_code, user_token and the user object are all required, so a
            // missing one throws and falls through to the generic failure in the catch.
            JSONObject o = new JSONObject(response);
            boolean result = o.getBoolean("result");
            if (result) {
                int resultCode = o.getInt("result_code");
                String userToken = o.getString("user_token");
                JSONObject userObject = o.getJSONObject("user");
                UserProfile profile = UserProfile.fromJson(userObject);
                // needs_age_verification is optional, and null here means the server sent nothing,
                // which is distinct from an explicit false.
                Boolean needsAgeVerification = null;
                if (o.has("needs_age_verification")) {
                    needsAgeVerification = o.getBoolean("needs_age_verification");
                }

                return new CreateUserResult(true, resultCode, profile, userToken, needsAgeVerification);
            } else {
                // On result false only result_code is read; if it is missing, getInt throws and
                // the catch yields code 0 instead.
                return new CreateUserResult(false, o.getInt("result_code"), null, null, null);
            }
        } catch (Exception e) {
            return new CreateUserResult(false, 0, null, null, null);
        }
    }

    @Override
    public CreateUserLoader.CreateUserResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("idfa", advertisingId));
            // A null prefectureId throws here, before any request is sent, and the outer catch
            // turns that into a failed result.
            params.add(new BasicNameValuePair("prefecture_id", prefectureId.toString()));
            // 性別選択が無効な場合はMALEとして送信する
            params.add(new BasicNameValuePair("gender_type", (AppConfig.genderVisibility.isVisible() ? gender : Gender.MALE).toString()));
            // The birthday is sent as a string formatted by DateUtils.formatLocal with the pattern
            // yyyy-MM-dd: a four-digit year, then a two-digit month and a two-digit day.
            params.add(new BasicNameValuePair("birthday", DateUtils.formatLocal(birthday, "yyyy-MM-dd")));
            String response = ApiClient.post("user/create/", params, getContext());
            // An empty or null response gets the same result as an exception: success false with
            // code 0.
            if (TextUtils.isEmpty(response)) {
                return new CreateUserResult(false, 0, null, null, null);
            }

            return parseResult(response);
        } catch (Exception e) {
            return new CreateUserResult(false, 0, null, null, null);
        }
    }

    /**
     * ユーザー作成の実行結果を保持するクラスです。
     */
    public class CreateUserResult {
        // 実行結果がresult=trueか
        public boolean success;
        // 作成したユーザー情報
        public UserProfile profile;
        // 作成したユーザーのトークン
        public String token;
        // 年齢確認が必要か
        public Boolean needsAgeVerification;

        /**
         * コンストラクタ
         * @param success 実行結果がresult=trueか
         * @param resultCode 実行結果のレスポンスコード
         * @param profile 作成したユーザー情報
         * @param token 作成したユーザーのトークン
         * @param needsAgeVerification 年齢確認が必要か
         */
        public CreateUserResult(boolean success, int resultCode, UserProfile profile, String token, Boolean needsAgeVerification) {
            this.success = success;
            this.profile = profile;
            this.token = token;
            this.needsAgeVerification = needsAgeVerification;
        }
    }
}
