/*
 * Checks whether the user has achieved the tutorial. loadInBackground posts an empty list to the
 * check endpoint, and parseResponse combines the result flag with has_achieved_tutorial. Every
 * failure, from an empty reply to a parsing exception, gives success false and hasAchievedTutorial
 * false, and exceptions are passed to Logger.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;

import app.network.ApiClient;
import app.util2.JsonUtil;
import app.util2.Logger;
import org.json.JSONObject;

/**
 * チュートリアル実績の有無を取得するためのローダークラス。
 *
 */
public final class TutorialAchievedLoader extends BaseLoader<TutorialAchievedLoader.TutorialAchievedResult> {
    /**
     * チュートリアル実績の有無を保持するクラス。
     *
     * @property success API通信の成否
     * @property hasAchievedTutorial チュートリアルを達成済みか否か。通信が失敗した場合はこのプロパティは意味を持たない。
     */
    public static final class TutorialAchievedResult {
        private final boolean success;
        private final boolean hasAchievedTutorial;

        public TutorialAchievedResult(boolean success, boolean hasAchievedTutorial) {
            this.success = success;
            this.hasAchievedTutorial = hasAchievedTutorial;
        }

        public final boolean getSuccess() {
            return this.success;
        }

        public final boolean getHasAchievedTutorial() {
            return this.hasAchievedTutorial;
        }
    }

    public TutorialAchievedLoader(Context context) {
        super(context);
    }

    /**
     * チュートリアル実績の有無を取得するAPIのレスポンスをパースする。
     *
     * @param json [ApiClient]経由のレスポンスデータ
     * @return パースした結果
     */
    private final TutorialAchievedLoader.TutorialAchievedResult parseResponse(String json) {
        try {
            JSONObject responseObj = new JSONObject(json);
            boolean resultOk = responseObj.optBoolean("result", false);
            Boolean hasAchieved = JsonUtil.Companion.getBooleanOrNull(responseObj, "has_achieved_tutorial");
            // When the helper gives null for has_achieved_tutorial, the whole result is a failure
            // even if result was true. Otherwise the server's result flag is kept as success, so
            // result false with has_achieved_tutorial true gives success false and
            // hasAchievedTutorial true.
            return hasAchieved != null ? new TutorialAchievedResult(resultOk, hasAchieved) : new TutorialAchievedResult(false, false);
        } catch (Exception e) {
            Logger.logException(e);
            return new TutorialAchievedResult(false, false);
        }
    }

    @Override
    public TutorialAchievedLoader.TutorialAchievedResult loadInBackground() {
        try {
            ArrayList params = new ArrayList();
            String json = ApiClient.post("tutorial/check_achieved_tutorial", params, this.getContext());
            boolean isEmpty;
            // An inline null-or-empty test on the reply; only non-empty text reaches
            // parseResponse.
            if (json != null && json.length() != 0) {
                isEmpty = false;
            } else {
                isEmpty = true;
            }

            return !isEmpty?this.parseResponse(json):new TutorialAchievedLoader.TutorialAchievedResult(false, false);
        } catch (Exception e) {
            Logger.logException(e);
            return new TutorialAchievedLoader.TutorialAchievedResult(false, false);
        }
    }
}
