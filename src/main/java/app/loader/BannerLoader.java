/*
 * Fetches banner information and returns the parsed banners together with their aspect ratio, a
 * result code and the server's get time. The fetch can be limited by a previous fetch time.
 * loadInBackground posts last_get_time only when one was given, and parseResponse builds the
 * Result. Any failure, including an empty reply, gives succeeded false, zeros and a null banner
 * list.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.model2.Banner;
import app.network.ApiClient;

/**
 * バナー情報を取得するAPI
 */
public class BannerLoader extends BaseLoader<BannerLoader.Result> {
    public class Result {
        public boolean succeeded;
        public int resultCode;
        public int aspectRatioVertical;
        public int aspectRatioHorizontal;
        public String getTime;
        public ArrayList<Banner> banners;

        /**
         * responded is accepted but not stored; only the other six arguments become fields.
         */
        public Result(boolean succeeded,
                      boolean responded,
                      int resultCode,
                      int aspectRatioVertical,
                      int aspectRatioHorizontal,
                      String getTime,
                      ArrayList<Banner> banners) {
            this.succeeded = succeeded;
            this.resultCode = resultCode;
            this.aspectRatioVertical = aspectRatioVertical;
            this.aspectRatioHorizontal = aspectRatioHorizontal;
            this.getTime = getTime;
            this.banners = banners;
        }
    }

    private String lastGetTime;

    /**
     * A null lastGetTime leaves last_get_time out of the request.
     */
    public BannerLoader(Context context, String lastGetTime) {
        super(context);
        this.lastGetTime = lastGetTime;
    }

    private Result parseResponse(String responseText) {
        try {
            JSONObject responseJson = new JSONObject(responseText);
            // result and result_code are required: getBoolean and getInt throw when either is
            // missing, and the catch then returns the failure Result.
            boolean result = responseJson.getBoolean("result");
            int resultCode = responseJson.getInt("result_code");
            String getTime;
            if (responseJson.has("get_time")) {
                getTime = responseJson.getString("get_time");
            } else {
                getTime = null;
            }
            // Missing aspect ratios default to 0 rather than failing the parse.
            int aspectRatioVertical = 0;
            if (responseJson.has("aspect_ratio_vertical")) {
                aspectRatioVertical = responseJson.getInt("aspect_ratio_vertical");
            }
            int aspectRatioHorizontal = 0;
            if (responseJson.has("aspect_ratio_horizontal")) {
                aspectRatioHorizontal = responseJson.getInt("aspect_ratio_horizontal");
            }
            JSONArray bannersJsonArray = null;
            if (responseJson.has("banners")) {
                bannersJsonArray = responseJson.getJSONArray("banners");
            }
            // The list is never null on this path. An absent banners key leaves it empty, and
            // entries for which Banner.fromJson returns null are dropped.
            ArrayList<Banner> banners = new ArrayList<>();
            if (bannersJsonArray != null) {
                for (int i = 0; i < bannersJsonArray.length(); i++) {
                    Banner banner = Banner.fromJson(bannersJsonArray.getJSONObject(i));
                    if (banner != null) {
                        banners.add(banner);
                    }
                }
            }
            // succeeded is true whenever the body parses, whatever the server's result flag says.
            // That flag is passed as the responded argument.
            return new Result(true, result, resultCode, aspectRatioVertical, aspectRatioHorizontal, getTime, banners);
        } catch (Exception e) {
            // On failure banners is null, unlike the possibly empty list of a parsed reply.
            return new Result(false, false, 0, 0, 0, null, null);
        }
    }

    @Override
    public Result loadInBackground() {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (lastGetTime != null) {
                params.add(new BasicNameValuePair("last_get_time", lastGetTime));
            }

            String responseText = ApiClient.post("banner/get_banner_information/", params, getContext());
            if (TextUtils.isEmpty(responseText)) return new Result(false, false, 0, 0, 0, null, null);

            return parseResponse(responseText);
        } catch (Exception e) {
            return new Result(false, false, 0, 0, 0, null, null);
        }
    }
}
