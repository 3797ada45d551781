/*
 * Fetches the tutorial list and its banner text. loadInBackground posts an empty map to the
 * tutorial list endpoint, and parseResponse builds Achievement items from tutorial_list. Failure
 * results carry an empty banner and an empty list rather than null, so callers can read both
 * without null checks. Only success tells whether the values came from the server.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.model2.Achievement;
import app.network.ApiClient;
import app.util2.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * チュートリアル一覧を取得するローダークラス。
 *
 */
public final class TutorialListLoader extends BaseLoader<TutorialListLoader.TutorialListResult> {
    /**
     * チュートリアル一覧を保持するクラス。
     *
     * @property success API通信の成否
     * @property bannerText バナーのテキスト
     * @property tutorials チュートリアル一覧
     */
    public final static class TutorialListResult {
        private final boolean success;
        private final String bannerText;
        private final List<Achievement> tutorials;

        public TutorialListResult(boolean success, String bannerText, List<Achievement> tutorials) {
            this.success = success;
            this.bannerText = bannerText;
            this.tutorials = tutorials;
        }

        public final boolean getSuccess() {
            return this.success;
        }

        public final String getBannerText() {
            return this.bannerText;
        }

        public final List<Achievement> getTutorials() {
            return this.tutorials;
        }
    }

    public TutorialListLoader(Context context) {
        super(context);
    }

    /**
     * チュートリアル一覧を取得するAPIのレスポンスをパースする。<br>
     * ・「tutorial_list」の要素は[JSONArray]型の場合と[JSONObject]型の場合がある。<br>
     * ・[JSONArray]として取得できない場合は[JSONObject]として取得し、1件の一覧にする。
     *
     * @param json [ApiClient]経由のレスポンスデータ
     * @return パースした結果
     */
    private final TutorialListResult parseResponse(String json) {
        try {
            JSONObject responseObj = new JSONObject(json);
            // A false or absent result stops the parse before any other key is read.
            if (!responseObj.optBoolean("result", false)) {
                List<Achievement> emptyList = CollectionsKt.emptyList();
                return new TutorialListResult(false, "", emptyList);
            }

            String bannerText = "";
            String key = "guidance_text";
            // A missing or JSON-null guidance_text leaves the banner as the empty string.
            if (!responseObj.isNull(key)) {
                bannerText = responseObj.optString(key, "");
            }

            List<Achievement> tutorials = new ArrayList<Achievement>();
            // The list starts as an empty array, so a null or absent tutorial_list gives success
            // true with no tutorials.
            JSONArray tutorialList = new JSONArray();

            String key2 = "tutorial_list";
            if (!responseObj.isNull(key2)) {
                try {
                    tutorialList = responseObj.getJSONArray(key2);
                } catch (JSONException ignore) {
                    JSONObject jsonObj1 = responseObj.getJSONObject("tutorial_list");
                    tutorialList.put(jsonObj1);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            int numEach = tutorialList.length();
            for (int i = 0; i < numEach; ++i) {
                // If an element is not an object, getJSONObject throws and the whole parse fails;
                // a null from the factory only skips that element.
                JSONObject tutJsonObj = tutorialList.getJSONObject(i);
                Achievement.AchievementFactory fact = Achievement.Companion;
                Achievement tutItem = fact.parse(tutJsonObj);
                if (tutItem != null) {
                    tutorials.add(tutItem);
                }
            }

            return new TutorialListResult(true, bannerText, tutorials);
        } catch (Exception e) {
            Logger.logException(e);
            List<Achievement> emptyList = CollectionsKt.emptyList();
            return new TutorialListResult(false, "", emptyList);
        }
    }

    @Override
    public TutorialListLoader.TutorialListResult loadInBackground() {
        try {
            // Uses postMap without a context, with an empty map as its parameters.
            String json = ApiClient.postMap("tutorial/get_tutorial_list", MapsKt.emptyMap());
            boolean isEmpty;
            if (json != null && json.length() != 0) {
                isEmpty = false;
            } else {
                isEmpty = true;
            }

            if (isEmpty) {
                List<Achievement> emptyList = CollectionsKt.emptyList();
                return new TutorialListLoader.TutorialListResult(false, "", emptyList);
            } else {
                return this.parseResponse(json);
            }
        } catch (Exception e) {
            Logger.logException(e);
            List<Achievement> emptyList = CollectionsKt.emptyList();
            return new TutorialListLoader.TutorialListResult(false, "", emptyList);
        }
    }
}
