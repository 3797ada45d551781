/*
 * Fetches news entries for a location. loadInBackground posts location_id to news/get_news_url/,
 * and parseResponse turns the returned news array into Menu objects. An empty response, a result
 * of false or a parse error each gives success false with a null list, so news is non-null only
 * when success is true.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.model2.Menu;
import app.network.ApiClient;

/**
 * ニュース一覧を取得するAPIのロードを実行するクラスです。<br/>
 * ニュースの一覧をNewsResultで返します。
 */
public class NewsLoader extends BaseLoader<NewsLoader.NewsResult> {
    /**
     * Starts at 0 and stays 0 when the constructor receives null.
     */
    int locationId = 0;

    /**
     * コンストラクタ<br/>
     * ニュース一覧取得処理を実行します。
     * @param context Context
     * @param locationId ロケーションタイプ
     */
    public NewsLoader(Context context, Integer locationId) {
        super(context);
        if (locationId != null) {
            this.locationId = locationId;
        }
    }

    /**
     * APIのレスポンスをNewsResultにパースして返します。
     * @param response APIのレスポンス
     * @return APIのレスポンスをパースした結果
     */
    private NewsResult parseResponse(String response) {
        try {
            JSONObject objectResponse = new JSONObject(response);

            boolean result = objectResponse.getBoolean("result");
            if (result) {
                // The news array is required when result is true; if it is missing, getJSONArray
                // throws and the catch reports failure.
                JSONArray newsArray = objectResponse.getJSONArray("news");
                ArrayList<Menu> newsList = new ArrayList<>();

                for (int i = 0; i < newsArray.length(); i++) {
                    JSONObject item = newsArray.getJSONObject(i);
                    Menu news = Menu.fromJson(item);

                    // Entries for which Menu.fromJson returns null are skipped, so the list can be
                    // shorter than the array, or even empty, while success is still true.
                    if (news != null) {
                        newsList.add(news);
                    }
                }

                return new NewsResult(true, newsList);
            } else {
                return new NewsResult(false, null);
            }
        } catch (Exception e) {
            // Only this parse-failure path prints a stack trace; the failures in loadInBackground
            // return without logging.
            e.printStackTrace();
            return new NewsResult(false, null);
        }
    }

    @Override
    public NewsResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            // Sent as a string; for example, a null location from the constructor goes out as "0".
            params.add(new BasicNameValuePair("location_id", "" + locationId));
            String response = ApiClient.post("news/get_news_url/", params, getContext());
            if (TextUtils.isEmpty(response)) {
                return new NewsResult(false, null);
            }

            return parseResponse(response);
        } catch (Exception e) {
            return new NewsResult(false, null);
        }
    }

    /**
     * ニュース一覧取得の実行結果を保持するクラスです。
     */
    public class NewsResult {
        // 実行結果のresultがtrueか
        public boolean success;
        // ニュースの一覧
        public ArrayList<Menu> news;

        /**
         * コンストラクタ
         * @param success 実行結果のresultがtrueか
         * @param news ニュースの一覧
         */
        public NewsResult(boolean success, ArrayList<Menu> news) {
            this.success = success;
            this.news = news;
        }
    }
}
