/*
 * Sends one profile field change to the user/edit/ endpoint and, on success, copies the change
 * into the cached user. The constructor records which ProfileItem is edited and its value, then
 * immediately encodes that value into the JSON body through addToParams, which uses typeOf to pick
 * the encoding and jsonKey for the key name. loadInBackground posts the body and parses result and
 * error_code into an EditResult. Only when the server reports success does it record an event and
 * call saveToSession, so that the local cache matches the server. The value's runtime type must
 * match the field: a String for TEXT, a LabeledOption for TYPE, a List of LabeledOption for LIST,
 * a Date for DATE and a Country for AREA.
 */
package app.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.EventTracker;
import app.model.UserSession;
import app.model.gender.LabeledOption;
import app.model.gender.ProfileItem;
import app.model2.Country;
import app.model2.UserProfile;
import app.network.ApiClient;
import app.util2.DateUtils;

/**
 * プロフィール編集APIのロードを実行するクラスです。<br/>
 * ユーザー情報の編集処理を実行し、結果をEditResultで返します。
 */
public class EditProfileLoader extends BaseLoader<EditProfileLoader.EditResult> {
    // POSTパラメータ
    JSONObject params;
    // 編集対象項目
    private ProfileItem field;
    // 編集項目の値
    private Object value;

    /**
     * コンストラクタ<br/>
     * プロフィール編集処理を実行します。
     * @param context Context
     * @param field 編集対象項目
     * @param value 編集項目の値
     */
    public EditProfileLoader(Context context, ProfileItem field, Object value) {
        super(context);
        this.params = new JSONObject();
        this.field = field;
        this.value = value;
        // The body is built here, before any request; if the value cannot be encoded, addToParams
        // adds nothing for it. Further fields can be put into the same body through the public
        // addToParams.
        addToParams(field, value);
    }

    /**
     * 編集対象項目からパラメータのキー名を取得します。
     * @param item 編集対象項目
     * @return キー情報の名前
     */
    public static String jsonKey(ProfileItem item) {
        // Returns the server key for each listed field. AREA and any unlisted item get null, and
        // AREA's key is chosen inside addToParams instead.
        switch (item) {
            case NAME:
                return "username";
            case BIRTHDAY:
                return "birthday";
            case PR:
                return "pr";
            case USE_TIME:
                return "use_time";
            case JOB:
                return "job";
            case PERSONALITY:
                return "personalities";
            case STYLE:
                return "style";
            case USER_ATTRIBUTE:
                return "appeal_points";
            case CHARM_POINT:
                return "charm_points";
            default:
                return null;
        }
    }

    /**
     * 編集対象項目の値の種類を取得します。
     * @param item 編集対象項目
     * @return 値の種類
     */
    public static FieldKind typeOf(ProfileItem item) {
        // Chooses how addToParams encodes a value: TEXT as a string, TYPE as one option id, DATE
        // as a formatted day, LIST as an array of ids and AREA as a prefecture id. Any item not
        // listed gives null.
        switch (item) {
            case NAME:
            case PR:
                return FieldKind.TEXT;
            case USE_TIME:
            case JOB:
            case STYLE:
                return FieldKind.TYPE;
            case BIRTHDAY:
                return FieldKind.DATE;
            case PERSONALITY:
            case USER_ATTRIBUTE:
            case CHARM_POINT:
                return FieldKind.LIST;
            case AREA:
                return FieldKind.AREA;
            default:
                return null;
        }
    }

    /**
     * 編集項目のデータをキャッシュ中のユーザー情報に保存します。
     */
    private void saveToSession() {
        // Changes the cached profile in place and writes it back with saveUser at the end. Each
        // cast matches the one addToParams applies to the same field.
        UserProfile userProfile = UserSession.getCachedUser();
        switch (field) {
            case NAME:
                userProfile.username = (String) value; break;
            case BIRTHDAY:
                userProfile.birthday = (Date) value;
                // Besides updating the profile, a birthday edit sets the changed_birthday flag in
                // the postme_pref preferences; apply() writes it asynchronously.
                SharedPreferences pref = getContext().getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("changed_birthday", true);
                editor.apply();
                break;
            case PR:
                userProfile.pr = (String) value; break;
            case USE_TIME:
                userProfile.profile.useTime = ((LabeledOption)value).getValue(); break;
            case JOB:
                userProfile.profile.job = ((LabeledOption)value).getValue(); break;
            case PERSONALITY:
                List<LabeledOption> personalities = (List<LabeledOption>) value;
                // Each list field is replaced by a fresh list of this edit's option values rather
                // than merged with the previous list.
                userProfile.profile.personalities = new ArrayList<>();
                for (LabeledOption option : personalities) {
                    userProfile.profile.personalities.add(option.getValue());
                }
                break;
            case AREA:
                userProfile.prefecture = (Country)value;
                // addToParams sends an empty string for a null prefecture, which clears it on the
                // server, so the cached id is cleared too.
                userProfile.prefectureId = userProfile.prefecture != null ? userProfile.prefecture.id : null; break;
            case USER_ATTRIBUTE:
                List<LabeledOption> appealPoints = (List<LabeledOption>) value;
                userProfile.profile.appealPoints = new ArrayList<>();
                for (LabeledOption option : appealPoints) {
                    userProfile.profile.appealPoints.add(option.getValue());
                }
                break;
            case STYLE:
                userProfile.profile.style = ((LabeledOption)value).getValue(); break;
            case CHARM_POINT:
                List<LabeledOption> charmPoints = (List<LabeledOption>) value;
                userProfile.profile.charmPoints = new ArrayList<>();
                for (LabeledOption option : charmPoints) {
                    userProfile.profile.charmPoints.add(option.getValue());
                }
                break;
        }
        UserSession.saveUser(userProfile);
    }

    /**
     * APIのレスポンスをEditResultにパースして返します。
     * @param response APIのレスポンス
     * @return APIのレスポンスをパースした結果
     */
    private EditResult parseResult(String response) {
        try {
            JSONObject o = new JSONObject(response);
            // error_code is optional and defaults to -1, which is also the code every local
            // failure in this class reports.
            int errorCode = o.optInt("error_code", -1);
            boolean result = o.getBoolean("result");
            if (result) {
                return new EditResult(true, errorCode);
            } else {
                return new EditResult(false, errorCode);
            }
        } catch (Exception e) {
            return new EditResult(false, -1);
        }
    }

    /**
     * 編集項目を取得します。
     * @return 編集項目
     */
    public ProfileItem getField() {
        return field;
    }

    @Override
    public EditResult loadInBackground() {
        try {
            String response = ApiClient.postJson("user/edit/", this.params);
            // An empty response gives success false with code -1 and leaves the cache untouched.
            if (TextUtils.isEmpty(response)) {
                return new EditResult(false, -1);
            }

            EditResult result = parseResult(response);
            // The cache is updated only after the server confirms, so a failed edit leaves the
            // cached user unchanged.
            if (result.success) {
                // The event is tracked before the cache write. If saveToSession then throws, the
                // event stays recorded, but the catch below turns the whole result into a failure
                // with code -1.
                EventTracker.trackEvent("p8dfi4");
                saveToSession();
            }
            return result;
        } catch (Exception e) {
            return new EditResult(false, -1);
        }
    }

    /**
     * POSTパラメータに編集項目の値を追加します。
     * @param field 編集対象項目
     * @param value 値
     */
    public void addToParams(@NonNull ProfileItem field, Object value) {
        try {
            // typeOf returns null for fields it does not list, and switching on null throws; the
            // empty catch then leaves params without that field.
            switch (typeOf(field)) {
                case TEXT:
                    this.params.put(jsonKey(field), (String)value);
                    break;

                case TYPE:
                    LabeledOption option = (LabeledOption)value;
                    // A non-positive option value is sent as an empty string. For example, value 0
                    // sends "" and value 3 sends "3".
                    this.params.put(jsonKey(field), (option.getValue() > 0) ? String.valueOf(option.getValue()) : "");
                    break;

                case AREA:
                    Country prefecture = (Country)value;
                    String key = null;
                    // The key is set here because jsonKey has no entry for AREA.
                    if (field == ProfileItem.AREA) key = "prefecture_id";
                    if (key != null) {
                        this.params.put(key, (prefecture != null) ? prefecture.id.toString() : "");
                    }
                    break;

                case DATE:
                    Date date = (Date)value;
                    // The birthday is formatted with DateUtils.formatTokyo as yyyy-MM-dd, whereas
                    // user creation formats it with formatLocal.
                    this.params.put(jsonKey(field), DateUtils.formatTokyo(date, "yyyy-MM-dd"));
                    break;

                case LIST:
                    List<LabeledOption> options = (List<LabeledOption>)value;
                    JSONArray ids = new JSONArray();
                    for (LabeledOption item : options) {
                        // Only positive option values become ids. For example, values 2, 0 and 5
                        // produce [2,5], and an empty or all-zero list sends [].
                        if (item.getValue() > 0) {
                            ids.put(item.getValue());
                        }
                    }
                    this.params.put(jsonKey(field), ids);
                    break;
             }
        } catch (Exception e) {
        }
    }

    /**
     * プロフィール編集の実行結果を保持するクラスです。
     */
    public class EditResult {
        // 実行結果がresult=trueか
        public boolean success;
        // 実行結果のレスポンスコード
        public int errorCode;

        /**
         * コンストラクタ
         * @param success 実行結果がresult=trueか
         * @param errorCode 実行結果のレスポンスコード
         */
        public EditResult(boolean success, int errorCode) {
            this.success = success;
            this.errorCode = errorCode;
        }
    }

    /**
     * 編集項目の値の種類を列挙します。
     */
    public enum FieldKind {
        /**
         * Each constant selects one encoding branch in addToParams.
         */
        TEXT, TYPE, DATE, LIST, AREA
    }
}
