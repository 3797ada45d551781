/*
 * Fetches the app's server-side configuration for a given app version and turns it into a
 * ServerInfo. loadInBackground posts app_version. parseServerInfo reads account status, notices,
 * feature flags, login count, URLs, media counts and limits, and ad-mediation weights, each with
 * its own default when the key is absent. A successful parse also stores the API domain in
 * SharedPreferences and hands the greeting limit to PointShortageDialog.companion, which
 * SendGreetingMessageLoader consults. Any failure yields a default ServerInfo with success false,
 * and those two side effects are skipped.
 */
package app.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.garlero.util.app.CustomApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import status.AccountStatus;
import media.MediaType;
import app.network.ApiClient;
import app.util.PointShortageDialog;
import app.util2.Logger;

/**
 * サーバ情報をロード
 */
public class ServerInfoLoader extends BaseLoader<ServerInfoLoader.ServerInfo> {
    /**
     * Required. A null value makes loadInBackground return the default result without contacting
     * the server.
     */
    private String appVersion;

    public static class ServerInfo {
        /**
         * Eight integers, one for each pairing of ad placement and ad source. parseAdMediation
         * fills them from the ad_mediation object and uses 0 for every placement that is absent.
         */
        public static class AdMediation {
            public int rectangleNend;
            public int rectangleAppLovinMax;
            public int footerBannerNend;
            public int footerBannerAppLovinMax;
            public int interstitialNend;
            public int interstitialAppLovinMax;
            public int rewardNend;
            public int rewardAppLovinMax;

            /**
             * All-zero weights, used when ad_mediation is missing or cannot be read.
             */
            public AdMediation() {
                this(
                    0, 0,
                    0, 0,
                    0, 0,
                    0, 0
                );
            }

            public AdMediation(
                    int rectangleNend, int rectangleAppLovinMax,
                    int footerBannerNend, int footerBannerAppLovinMax,
                    int interstitialNend, int interstitialAppLovinMax,
                    int rewardNend, int rewardAppLovinMax
            ) {
                this.rectangleNend = rectangleNend;
                this.rectangleAppLovinMax = rectangleAppLovinMax;
                this.footerBannerNend = footerBannerNend;
                this.footerBannerAppLovinMax = footerBannerAppLovinMax;
                this.interstitialNend = interstitialNend;
                this.interstitialAppLovinMax = interstitialAppLovinMax;
                this.rewardNend = rewardNend;
                this.rewardAppLovinMax = rewardAppLovinMax;
            }
        }

        public static class UrlList {
            public String faqUrlMale;
            public String faqUrlFemale;
            public String webViewPurchaseUrl;
            public String enqueteUrl;
            /**
             * Four empty strings, so the default never exposes null URLs.
             */
            public UrlList() {
                this("", "", "", "");
            }
            public UrlList(String faqUrlMale, String faqUrlFemale, String webViewPurchaseUrl, String enqueteUrl) {
                this.faqUrlMale = faqUrlMale;
                this.faqUrlFemale = faqUrlFemale;
                this.webViewPurchaseUrl = webViewPurchaseUrl;
                this.enqueteUrl = enqueteUrl;
            }
        }

        public boolean success;
        /**
         * Null when the "status" key is absent, and also in the default instance.
         */
        public AccountStatus status;
        public String url;
        public String message;
        public String invitationBannerMessage;
        public boolean availableAppWhileAgePending;
        public boolean availableSendMediaMovie;
        public boolean availableSendMediaSound;
        public boolean availableSubMovie;
        public boolean availableUploadMovie;
        public String canGetInviteeRewardMessage;
        /**
         * Null when "star_num" is absent, so callers must handle the boxed null.
         */
        public Integer starNum;
        public boolean availableChat;
        public boolean availableBoardMessage;
        // 该字段最小值设为1
        public int loginCount;
        public UrlList urlList;
        public AdMediation adMediation;
        /**
         * Filled by MediaType.Companion.parseCounts and parseLimits on success. They are empty but
         * non-null maps in the default instance.
         */
        public Map<MediaType, Integer> countsByKind;
        public Map<MediaType, Integer> limitsByKind;

        /**
         * Defaults mirror parseServerInfo's fallbacks for each flag: access while age verification
         * is pending is off, the four media flags are on, chat is on and board messages are off.
         * success is false, and the maps and nested objects are empty but non-null.
         */
        public ServerInfo() {
            this(
                false, null, null, null, null,
                null, null, false, true, true,
                true, true, "", "", null,
                null, true, false, 0, new UrlList(),
                new HashMap<MediaType, Integer>(), new HashMap<MediaType, Integer>(),
                new AdMediation()
            );
        }

        /**
         * Positional and long. message comes before url here although the fields are declared the
         * other way round, so arguments must follow this parameter order exactly.
         */
        public ServerInfo(
                boolean success, AccountStatus status, String startAt, String endAt, String latestVersion,
                String message, String url, boolean availableAppWhileAgePending, boolean availableSendMediaMovie,
                boolean availableSendMediaSound, boolean availableSubMovie, boolean availableUploadMovie,
                String invitationBannerMessage, String canGetInviteeRewardMessage, Integer starNum,
                String domainName, boolean availableChat, boolean availableBoardMessage, int loginCount,
                UrlList urlList, Map<MediaType, Integer> countsByKind, Map<MediaType, Integer> limitsByKind,
                AdMediation adMediation
        ) {
            this.success = success;
            this.status = status;
            this.message = message;
            this.url = url;
            this.invitationBannerMessage = invitationBannerMessage;
            this.availableAppWhileAgePending = availableAppWhileAgePending;
            this.availableSendMediaMovie = availableSendMediaMovie;
            this.availableSendMediaSound = availableSendMediaSound;
            this.availableSubMovie = availableSubMovie;
            this.availableUploadMovie = availableUploadMovie;
            this.canGetInviteeRewardMessage = canGetInviteeRewardMessage;
            this.starNum = starNum;
            this.availableChat = availableChat;
            this.availableBoardMessage = availableBoardMessage;
            this.loginCount = loginCount;
            this.urlList = urlList;
            this.countsByKind = countsByKind;
            this.limitsByKind = limitsByKind;
            this.adMediation = adMediation;
        }

        /**
         * Each of the four keys falls back to an empty string when absent. Any exception,
         * including one caused by a missing or null url_list, is logged and gives the all-empty
         * UrlList.
         */
        private static UrlList parseUrlList(JSONObject json) {
            try {

                JSONObject jsonValue = null;
                if (!json.isNull("url_list")) {
                    jsonValue = json.getJSONObject("url_list");
                }

                String faqUrlMale = "";
                if (jsonValue.has("faq_url_male")) {
                    faqUrlMale = jsonValue.getString("faq_url_male");
                }

                String faqUrlFemale = "";
                if (jsonValue.has("faq_url_female")) {
                    faqUrlFemale = jsonValue.getString("faq_url_female");
                }

                String webViewPurchaseUrl = "";
                if (jsonValue.has("web_view_purchase_url")) {
                    webViewPurchaseUrl = jsonValue.getString("web_view_purchase_url");
                }

                String enqueteUrl = "";
                if (jsonValue.has("enquete_url")) {
                    enqueteUrl = jsonValue.getString("enquete_url");
                }

                return new UrlList(faqUrlMale, faqUrlFemale, webViewPurchaseUrl, enqueteUrl);
            } catch (Exception e) {
                Logger.logException(e);
                return new UrlList();
            }
        }

        /**
         * A "result" of false or any exception returns the default instance, so a partially filled
         * ServerInfo is never returned.
         */
        public static ServerInfo parseServerInfo(String response) {
            try {
                JSONObject json = new JSONObject(response);
                boolean result = json.getBoolean("result");
                if (!result)
                    return new ServerInfo();

                // Absent keys take the fallback shown in each ternary. A present value of the
                // wrong type throws and makes the whole parse fall back to the default ServerInfo.
                AccountStatus status = json.has("status") ? AccountStatus.valueOf(json.getInt("status")) : null;
                String startAt = json.has("start_at") ? json.getString("start_at") : null;
                String endAt = json.has("end_at") ? json.getString("end_at") : null;
                String latestVersion = json.has("latest_version") ? json.getString("latest_version") : null;
                String message = json.has("message") ? json.getString("message") : null;
                String url = json.has("url") ? json.getString("url") : null;
                boolean availableAppWhileAgePending = json.has("available_app_while_age_verification_pending") ? json.getBoolean("available_app_while_age_verification_pending") : false;
                boolean availableSendMediaMovie = json.has("available_send_media_message_movie") ? json.getBoolean("available_send_media_message_movie") : true;
                boolean availableSendMediaSound = json.has("available_send_media_message_sound") ? json.getBoolean("available_send_media_message_sound") : true;
                boolean availableSubMovie = json.has("available_sub_movie") ? json.getBoolean("available_sub_movie") : true;
                boolean availableUploadMovie = json.has("available_upload_movie") ? json.getBoolean("available_upload_movie") : true;
                String invitationBannerMessage = json.has("invitation_banner_message") ? json.getString("invitation_banner_message") : "";
                String canGetInviteeRewardMessage = json.has("can_get_invitee_reward_message") ? json.getString("can_get_invitee_reward_message") : "";
                Integer starNum = json.has("star_num") ? Integer.valueOf(json.getInt("star_num")) : null;
                String domainName = json.has("domain_name") ? json.getString("domain_name") : null;
                boolean availableChat = true;
                if (json.has("available_chat")) {
                    availableChat = json.getBoolean("available_chat");
                }
                boolean availableBoardMessage = false;
                if (json.has("available_board_message")) {
                    availableBoardMessage = json.getBoolean("available_board_message");
                }
                // Worked example: login_count absent or null gives 1, a value of 0 or -3 is raised
                // to 1, and 5 stays 5.
                int loginCount = 1;
                if (!json.isNull("login_count")) {
                    loginCount = json.getInt("login_count");
                }
                if (loginCount <= 0) {
                    loginCount = 1;
                }
                // 0 when absent. The value is not kept in ServerInfo; it is passed to
                // PointShortageDialog.companion further down.
                int sendGreetingMessageLimit = 0;
                if (json.has("send_greeting_message_limit")) {
                    sendGreetingMessageLimit = json.getInt("send_greeting_message_limit");
                }
                // parseUrlList and parseAdMediation catch their own errors and return defaults, so
                // a bad url_list or ad_mediation does not fail the whole parse.
                UrlList urlList = parseUrlList(json);
                Map<MediaType, Integer> countsByKind = MediaType.Companion.parseCounts(json);
                Map<MediaType, Integer> limitsByKind = MediaType.Companion.parseLimits(json);
                AdMediation adMediation = ServerInfoLoader.parseAdMediation(json);

                // Uses the application-wide context because this is a static method with no loader
                // instance at hand.
                Context context = CustomApplication.appContext;
                SharedPreferences pref = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Written even when domain_name is absent, in which case the value stored is null.
                editor.putString("api_domain", domainName);
                editor.apply();

                // Runs only after every field has parsed, so a failed parse leaves the previous
                // threshold in place.
                PointShortageDialog.companion.setGreetingThreshold(sendGreetingMessageLimit);

                // success true is set only here, so this flag alone tells callers whether the
                // other fields came from the server.
                return new ServerInfo(
                    true, status, startAt, endAt, latestVersion,
                    message, url, availableAppWhileAgePending, availableSendMediaMovie,
                    availableSendMediaSound, availableSubMovie, availableUploadMovie,
                    invitationBannerMessage, canGetInviteeRewardMessage, starNum,
                    domainName, availableChat, availableBoardMessage, loginCount,
                    urlList, countsByKind, limitsByKind, adMediation
                );

            } catch (Exception e) {
                return new ServerInfo();
            }
        }
    }

    public ServerInfoLoader(Context context, String appVersion) {
        super(context);
        this.appVersion = appVersion;
    }

    /**
     * Package-private entry used by ServerInfo.parseServerInfo. It only delegates to
     * readAdMediation.
     */
    static ServerInfo.AdMediation parseAdMediation(JSONObject json) {
        return readAdMediation(json);
    }

    /**
     * Each placement object is optional and leaves its pair at 0. Once a placement is present,
     * both of its keys are required. If "reward" lacks one, getInt throws and the whole result
     * reverts to all zeros, discarding placements already read.
     */
    private static ServerInfo.AdMediation readAdMediation(JSONObject json) {
        try {
            // A missing or JSON-null ad_mediation gives the all-zero default without logging.
            if (json.isNull("ad_mediation")) {
                return new ServerInfo.AdMediation();
            }
            JSONObject jsonAdMediation = json.getJSONObject("ad_mediation");

            int rectangleNend = 0;
            int rectangleAppLovinMax = 0;
            if (!jsonAdMediation.isNull("rectangle")) {
                JSONObject jsonRectangle = jsonAdMediation.getJSONObject("rectangle");
                rectangleNend = jsonRectangle.getInt("nend");
                rectangleAppLovinMax = jsonRectangle.getInt("app_lovin_max");
            }

            int footerBannerNend = 0;
            int footerBannerAppLovinMax = 0;
            if (!jsonAdMediation.isNull("footer_banner")) {
                JSONObject jsonFooterBanner = jsonAdMediation.getJSONObject("footer_banner");
                footerBannerNend = jsonFooterBanner.getInt("nend");
                footerBannerAppLovinMax = jsonFooterBanner.getInt("app_lovin_max");
            }

            int interstitialNend = 0;
            int interstitialAppLovinMax = 0;
            if (!jsonAdMediation.isNull("interstitial")) {
                JSONObject interstitial = jsonAdMediation.getJSONObject("interstitial");
                interstitialNend = interstitial.getInt("nend");
                interstitialAppLovinMax = interstitial.getInt("app_lovin_max");
            }

            int rewardNend = 0;
            int rewardAppLovinMax = 0;
            if (!jsonAdMediation.isNull("reward")) {
                JSONObject reward = jsonAdMediation.getJSONObject("reward");
                rewardNend = reward.getInt("nend");
                rewardAppLovinMax = reward.getInt("app_lovin_max");
            }

            return new ServerInfo.AdMediation(
                rectangleNend, rectangleAppLovinMax,
                footerBannerNend, footerBannerAppLovinMax,
                interstitialNend, interstitialAppLovinMax,
                rewardNend, rewardAppLovinMax
            );
        } catch (Exception e) {
            Logger.logException(e);
            return new ServerInfo.AdMediation();
        }
    }

    /**
     * Any exception, including the one thrown for a null appVersion, ends in the default
     * ServerInfo. An empty or null body does too, before any parsing.
     */
    @Override
    public ServerInfo loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            if (this.appVersion != null) {
                params.add(new BasicNameValuePair("app_version", this.appVersion));
            } else {
                throw new InvalidParameterException("versionName is null.");
            }
            String response = ApiClient.post("server/informations_android", params, getContext());
            if (TextUtils.isEmpty(response)) {
                return new ServerInfo();
            }
            return ServerInfo.parseServerInfo(response);
        } catch (Exception e) {
            return new ServerInfo();
        }
    }
}
