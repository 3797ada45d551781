/*
 * Application subclass that holds process-wide state in static fields and preferences, starts
 * services at launch, and refreshes server info as activities resume. onCreate sets appContext
 * first, which the static preference helpers here and in AdMediationPrefs read. It then sets
 * Remote Config defaults, runs upgrade steps once per version change, and starts the trackers and
 * call managers. Each resumed activity bumps a counter, may bring a running call screen back, and
 * for most screens calls loadRemoteConfig. That method runs one FetchServerInfoTask at a time, and
 * onConfigLoaded copies its result into the static flags and preferences, then clears loadTask.
 */
package jp.garlero.util.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import analytics.Analytics;

import app.api.FetchServerInfoTask;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;

import app.database.MessageRepository;

import jp.garlero.service.AppLifecycleObserver;
import jp.garlero.ui.activity.CallPhoneActivity;
import jp.garlero.ui.activity.MaintenanceActivity;
import jp.garlero.ui.activity.NewVersionActivity;
import jp.garlero.ui.activity.PushCallStandbyActivity;
import jp.garlero.ui.activity.VideoCallActivity;
import jp.garlero.ui.activity.WelcomeActivity;

import app.loader.ServerInfoLoader.ServerInfo;
import app.loader.ServerInfoLoader.ServerInfo.UrlList;

import me.leolin.shortcutbadger.ShortcutBadger;

import media.MediaType;

import app.model.CallPermissionPoller;
import app.model.CallPermitManager;
import app.model.EventTracker;
import app.model.BeginnerBonusView;
import app.model.PeriodicRefresher;
import app.model.TutorialManager;
import app.model.UserSession;

import app.model2.Chat;
import app.model2.UserProfile;

import org.json.JSONArray;

import status.AccountStatus;

import app.util2.AppVersion;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static class ServerSettings {
        public String faqUrlMale = "";
        public String faqUrlFemale;
        public String webViewUrl = "";
        public String enqueteUrl;
        public String optionBadgeMessage;

        /**
         * Only faqUrlMale and webViewUrl are set here; faqUrlFemale and enqueteUrl stay null until
         * applyServerSettings fills them, and optionBadgeMessage is set by neither.
         */
        public ServerSettings(String str, String str2, String str3, String str4) {
            this.faqUrlMale = str;
            this.webViewUrl = str3;
        }
    }

    /**
     * resumeCount and pauseCount only ever grow, once per onActivityResumed and onActivityPaused;
     * isInForeground compares them.
     */
    private static int resumeCount;
    private static int pauseCount;
    public static TutorialManager tutorialManager = new TutorialManager();
    /**
     * Null until onCreate runs, so every static helper that reads preferences through it must be
     * called after application start.
     */
    public static Context appContext;
    public static boolean isDebugMode;
    private static boolean isLaunchReady;
    public static ServerSettings serverSettings = new ServerSettings("", "", "", "");
    private static boolean isCallEnabled;
    private static boolean isStarUpdateEnabled;
    private static boolean isMovieSendEnabled = true;
    private static boolean isSoundSendEnabled = true;
    /**
     * Both maps are replaced wholesale by their setters with countsByKind and limitsByKind from
     * each successful server-info load.
     */
    private static Map<MediaType, Integer> pointsByUser = new HashMap();
    private static Map<MediaType, Integer> pendingPoints = new HashMap();
    public static BeginnerBonusView currentCall = null;
    /**
     * Starts at 1 and is overwritten with config.loginCount on each successful load.
     */
    private static int displayMode=1;
    private static boolean isInitialized = false;
    private static boolean isReviewing = false;
    public static boolean isTestMode = false;
    /**
     * Stays null until onCreate, and getAbTestKeys returns an empty array while it is null.
     */
    private static com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    static {
        new ArrayList<>();
        new HashMap<>();
    }

    /**
     * These three keys get "" as Remote Config defaults in onCreate, so an empty value means no
     * test value was delivered and getAbTestKeys leaves it out.
     */
    private static String abTestKeyA = "ab_test_a";
    private static String abTestKeyB = "ab_test_b";
    private static String abTestKeyC = "ab_test_c";
    /**
     * Non-null while a fetch is in flight; loadRemoteConfig starts a new task only when it is
     * null, and onConfigLoaded clears it on both success and failure.
     */
    private FetchServerInfoTask loadTask;
    public static void setInitialized(boolean z) {
        isInitialized = z;
    }

    public static void setDisplayMode(int i) {
        displayMode = i;
    }

    public static void setPendingPoints(Map<MediaType, Integer> map) {
        pendingPoints = map;
    }

    public static void setPointsByUser(Map<MediaType, Integer> map) {
        pointsByUser = map;
    }

    public static void setCallEnabled(boolean z) {
        isCallEnabled = z;
    }

    public static void setStarUpdateEnabled(boolean z) {
        isStarUpdateEnabled = z;
    }

    /**
     * Unlike the message setters below, this writes through appContext without a null check, so it
     * needs onCreate to have run.
     */
    public static void setInJapanMasterData(boolean z) {
        appContext.getSharedPreferences("pref_server_information", 0).edit().putBoolean("IS_IN_JAPAN_MASTER_DATA", z).apply();
    }

    /**
     * When appContext is null the message is dropped silently rather than queued.
     */
    public static void setInviteeRewardMessage(String str) {
        Context context = appContext;
        if (context != null){
            SharedPreferences sharedPreferences=context.getSharedPreferences("postme_pref",0);
            android.content.SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.putString("can_get_invitee_reward_message",str);
            editor.apply();
        }
    }

    public static void setInReviewMasterData(boolean z) {
        appContext.getSharedPreferences("pref_server_information", 0).edit().putBoolean("IS_IN_REVIEW_MASTER_DATA", z).apply();
    }

    /**
     * An in-memory flag that is separate from isInReview, which reads the stored
     * IS_IN_REVIEW_MASTER_DATA value.
     */
    public static void setReviewing(boolean z){
        isReviewing=z;
    }

    public static void setInvitationBannerMessage(String str) {
        Context context = appContext;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("postme_pref", 0);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("invitation_banner_message", str);
            edit.apply();
        }
    }

    public static void setMovieSendEnabled(boolean z) {
        isMovieSendEnabled = z;
    }

    public static void setSoundSendEnabled(boolean z) {
        isSoundSendEnabled = z;
    }

    public static void setAvailableSubMovieMasterData(boolean z) {
        appContext.getSharedPreferences("pref_server_information", 0).edit().putBoolean("AVAILABLE_SUB_MOVIE_MASTER_DATA", z).apply();
    }

    public static void setAvailableMovieTrimmingMasterData(boolean z) {
        appContext.getSharedPreferences("pref_server_information", 0).edit().putBoolean("AVAILABLE_MOVIE_TRIMMING_MASTER_DATA", z).apply();
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isDebugMode() {
        return isDebugMode;
    }

    /** This build talks to the production service, so the debug-only feature flags stay off. */
    public static boolean isProductionMode() {
        return true;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static int getDisplayMode(){
        return displayMode;
    }

    public static Map<MediaType, Integer> getPendingPoints() {
        return pendingPoints;
    }

    public static Map<MediaType, Integer> getPointsByUser() {
        return pointsByUser;
    }

    /**
     * Defaults to true when no server info has been saved yet.
     */
    public static boolean isInJapan() {
        return appContext.getSharedPreferences("pref_server_information", 0).getBoolean("IS_IN_JAPAN_MASTER_DATA", true);
    }

    public static boolean isReviewing(){
        return isReviewing;
    }

    public static boolean isInReview() {
        // Defaults to false until a successful load has stored the flag.
        return appContext.getSharedPreferences("pref_server_information", 0).getBoolean("IS_IN_REVIEW_MASTER_DATA", false);
    }

    public static boolean isInForeground(){
        // Each resume is matched by a pause, so the counts differ only while an activity is
        // resumed; after resume, pause, resume the counts are 2 and 1, giving true.
        return resumeCount>pauseCount;
    }

    public static boolean isMovieSendEnabled() {
        return isMovieSendEnabled;
    }

    public static boolean isSoundSendEnabled() {
        return isSoundSendEnabled;
    }

    public static boolean isMovieTrimmingAvailable() {
        return appContext.getSharedPreferences("pref_server_information", 0).getBoolean("AVAILABLE_MOVIE_TRIMMING_MASTER_DATA", true);
    }

    public static boolean isSubMovieAvailable() {
        return appContext.getSharedPreferences("pref_server_information", 0).getBoolean("AVAILABLE_SUB_MOVIE_MASTER_DATA", true);
    }


    /**
     * Collects the non-empty A, B and C values in that order; for example A="x", B="" and C="y"
     * give ["x","y"]. Any exception yields an empty array instead of a partial one.
     */
    public static JSONArray getAbTestKeys(){
        JSONArray jSONArray =new JSONArray();
        if(remoteConfig==null){
            return new JSONArray();
        }
        try{


            String remoteConfigStrA=remoteConfig.getString(abTestKeyA);
            String remoteConfigStrB= remoteConfig.getString(abTestKeyB);
            String remoteConfigStrC=remoteConfig.getString(abTestKeyC);

            if(!TextUtils.isEmpty(remoteConfigStrA)){
                jSONArray.put(remoteConfig.getString(abTestKeyA));
            }
            if(!TextUtils.isEmpty(remoteConfigStrB)){
                jSONArray.put(remoteConfig.getString(abTestKeyB));
            }
            if(!TextUtils.isEmpty(remoteConfigStrC)){
                jSONArray.put(remoteConfig.getString(abTestKeyC));
            }

            return jSONArray;

        }catch (Exception e){
            return new JSONArray();
        }
    }

    public static boolean isCallEnabled() {
        return isCallEnabled;
    }

    public static boolean isStarUpdateEnabled() {
        return isStarUpdateEnabled;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // once the application code starts.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Logs NO_TOKEN_USER when no user is cached at launch.
        if (UserSession.getCachedUser() == null) {
            AnalyticsLogger.logEnumEvent(this, AnalyticsLogger.AnalyticsEvent.NO_TOKEN_USER);
        }

        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        Map<String, Object> remoteConfigDefault = new HashMap<>();
        remoteConfigDefault.put(abTestKeyA,"");
        remoteConfigDefault.put(abTestKeyB,"");
        remoteConfigDefault.put(abTestKeyC,"");
        // The "" defaults make getString return "" until fetchAndActivate completes; the fetch is
        // asynchronous and its result is not awaited here.
        remoteConfig.setDefaultsAsync(remoteConfigDefault);
        remoteConfig.fetchAndActivate();

        SharedPreferences preferences = getSharedPreferences("postme_pref", 0);
        // -1 marks a first install, where no version has been stored yet.
        int storedVersionCode = preferences.getInt("version_code", -1);
        int currentVersionCode = AppVersion.getVersionCode(this);
        if (storedVersionCode == -1 || storedVersionCode != currentVersionCode) {
            SharedPreferences.Editor edit = preferences.edit();
            // The flag is set only when a stored version below 1 is upgraded to 1 or later; for
            // example, stored 0 and current 5 sets it, while -1 (fresh install) or stored 2 do
            // not. The next four checks use the same rule.
            if (!(storedVersionCode == -1 || storedVersionCode >= 1 || currentVersionCode < 1)) {
                edit.putBoolean("SHOULD_MIGRATE_CALL_HISTORIES_TABLE", true);
            }
            if (!(storedVersionCode == -1 || storedVersionCode >= 1 || currentVersionCode < 1)) {
                edit.putBoolean("SHOULD_MIGRATE_MESSAGE_COUNTS_TABLE", true);
            }
            if (!(storedVersionCode == -1 || storedVersionCode >= 1 || currentVersionCode < 1)) {
                edit.putBoolean("SHOULD_MIGRATE_SENT_MESSAGE_USERS_TABLE", true);
            }
            if (!(storedVersionCode == -1 || storedVersionCode >= 1 || currentVersionCode < 1)) {
                edit.putBoolean("SHOULD_MIGRATE_SENT_WINK_USERS_TABLE", true);
            }
            if (!(storedVersionCode == -1 || storedVersionCode >= 1 || currentVersionCode < 1)) {
                edit.putBoolean("SHOULD_MIGRATE_FAVORITE_USER_TABLE_TO_SERVER", true);
            }
            // The same rule with threshold 3: stored 2 and current 3 clears the tutorial cache
            // and, below, deletes the official latest message; stored 3 or -1 does neither.
            if (!(storedVersionCode == -1 || storedVersionCode >= 3 || currentVersionCode < 3)) {
                tutorialManager.clearTutorialCache();
            }
            if (!(storedVersionCode == -1 || storedVersionCode >= 3 || currentVersionCode < 3)) {
                new MessageRepository(this).deleteOfficialLatest();
            }
            // Also receives -1 on first install, so the helper sees fresh installs as well as
            // upgrades.
            VersionUpgradeHelper.instance.onUpgrade(storedVersionCode, currentVersionCode);
            // The new version is stored in the same batch as the migration flags, so these steps
            // run once per version change and not on the next launch.
            edit.putInt("version_code", currentVersionCode);
            edit.apply();
        }
        EventTracker.startTracking(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        String uid = new UserSession().getUserToken();
        // The Crashlytics user id is set only when a user token exists.
        if (uid != null) {
            FirebaseCrashlytics.getInstance().setUserId(uid);
        }
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
        // Registering itself is what feeds the resume and pause counters and the server-info
        // refresh below.
        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());

        PeriodicRefresher.start();
        CallPermitManager.getInstance().start();
        // Incoming calls open CallPhoneActivity for voice calls and VideoCallActivity for every
        // other type, with is_received true and the Chat passed as caller_info.
        CallPermitManager.getInstance().setCallListener(new CallPermitManager.CallListener() {
            @Override
            public void onCallResult(Chat engineInfo) {
                Intent intent;
                if (engineInfo.type.isVoiceCall()) {
                    intent = new Intent(CustomApplication.this.getApplicationContext(), CallPhoneActivity.class);
                } else {
                    intent = new Intent(CustomApplication.this.getApplicationContext(), VideoCallActivity.class);
                }
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("is_received", true);
                intent.putExtra("caller_info", engineInfo);
                CustomApplication.this.startActivity(intent);
            }
        });
        CallPermissionPoller.getInstance().start();
    }

    /**
     * webViewUrl comes from webViewPurchaseUrl, and optionBadgeMessage is left as it was.
     */
    public static void applyServerSettings(UrlList urlList) {
        serverSettings.faqUrlMale = urlList.faqUrlMale;
        serverSettings.faqUrlFemale = urlList.faqUrlFemale;
        serverSettings.webViewUrl = urlList.webViewPurchaseUrl;
        serverSettings.enqueteUrl = urlList.enqueteUrl;
    }

    public static boolean isLaunchReady() {
        return isLaunchReady;
    }

    private void onConfigLoaded(ServerInfo config) {
        // On failure only loadTask is cleared, so the next qualifying resume retries and all
        // stored settings keep their old values.
        if (!config.success) {
            loadTask = null;
            return;
        }
        Intent intent = null;
        // Only the maintenance and outdated-client statuses produce a screen; any other status
        // leaves intent null.
        if (config.status == AccountStatus.MAINTENANCE) {
            intent = MaintenanceActivity.createIntent(getApplicationContext());
            // NEW_TASK combined with CLEAR_TASK, so the screen replaces the whole back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (config.status == AccountStatus.OUTDATED_CLIENT) {
            intent = new Intent(getApplicationContext(), NewVersionActivity.class);
            // url is always added, while message is added only when non-null and non-empty.
            intent.putExtra("url", config.url);
            if (!(config.message == null || config.message.length() == 0)) {
                intent.putExtra("message", config.message);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // The screen is started only when an intent exists and no call id is held, so an active
        // call is not replaced; the settings below are applied in either case.
        if (!(intent == null || CallPermitManager.getInstance().hasCallId())) {
            startActivity(intent);
        }
        setInvitationBannerMessage(config.invitationBannerMessage);
        setInviteeRewardMessage(config.canGetInviteeRewardMessage);
        // The stored flags carry the names their readers use: availableChat/availableBoardMessage
        // are read as isInJapan/isInReview (same defaults).
        setInJapanMasterData(config.availableChat);
        setInReviewMasterData(config.availableBoardMessage);
        setDisplayMode(config.loginCount);
        setMovieSendEnabled(config.availableSendMediaMovie);
        setSoundSendEnabled(config.availableSendMediaSound);
        setAvailableSubMovieMasterData(config.availableSubMovie);
        setAvailableMovieTrimmingMasterData(config.availableUploadMovie);
        setPointsByUser(config.countsByKind);
        setPendingPoints(config.limitsByKind);
        applyServerSettings(config.urlList);
        // These are the ratios that the AdMediationPrefs getters read later.
        AdMediationPrefs.instance.saveMediationRatios(config.adMediation);
        // The star count is updated and broadcast as "star_update" with "star_num" only when the
        // server sent one and a cached user exists.
        if (config.starNum != null) {
            UserProfile user = UserSession.getCachedUser();
            if (user != null) {
                user.pointNum = config.starNum;
                Intent intent3 = new Intent("star_update");
                intent3.putExtra("star_num", config.starNum);
                sendBroadcast(intent3);
            }
        }
        // Cleared last, so another resume during this method cannot start a second fetch.
        loadTask = null;
    }

    public static void setLaunchReady(boolean launchReady) {
        isLaunchReady = launchReady;
    }

    private void loadRemoteConfig() {
        // Later calls are ignored while a task is pending, however many activities resume.
        if (loadTask == null) {
            loadTask = new FetchServerInfoTask(this, config -> onConfigLoaded(config));
            loadTask.execute(new Long[0]);
        }
    }
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        // Also clears the launcher badge count to 0 on every resume.
        resumeCount+=1;
        Analytics.onResume();
        ShortcutBadger.applyCount(activity, 0);
        // On API 26 and later, walks the app's tasks: when the resumed activity is not a call
        // screen, any task based on a call screen that is not in picture-in-picture is brought
        // back by restarting that screen. The billing proxy activity is excluded.
        if (Build.VERSION.SDK_INT >= 26) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> appTaskList = am.getAppTasks();
            for (int i = 0; i < appTaskList.size(); i++) {
                if (!(activity instanceof CallPhoneActivity) && !(activity instanceof VideoCallActivity)) {
                    try {
                        ActivityManager.RecentTaskInfo taskInfo = appTaskList.get(i).getTaskInfo();
                        if (taskInfo != null && taskInfo.baseActivity != null) {
                            // Matches by checking whether the base activity's short component
                            // string contains the call activity's class name.
                            if (taskInfo.baseActivity.toShortString().contains(VideoCallActivity.class.getName()) && !VideoCallActivity.inPictureInPicture && !(activity instanceof ProxyBillingActivity)) {
                                activity.startActivity(new Intent(activity, VideoCallActivity.class));
                            }
                            if (taskInfo.baseActivity.toShortString().contains(CallPhoneActivity.class.getName()) && !CallPhoneActivity.isInPipMode && !(activity instanceof ProxyBillingActivity)) {
                                activity.startActivity(new Intent(activity, CallPhoneActivity.class));
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one task is logged and the loop goes on with the next.
                        Logger.logException(e);
                    }
                }
            }
        }
        // The listed screens (welcome, update, maintenance, call, billing proxy and call standby)
        // do not trigger a server-info fetch; all other activities call loadRemoteConfig on each
        // resume.
        if ((activity instanceof WelcomeActivity) || (activity instanceof NewVersionActivity) || (activity instanceof MaintenanceActivity) || (activity instanceof CallPhoneActivity) || (activity instanceof VideoCallActivity) || (activity instanceof ProxyBillingActivity) || (activity instanceof PushCallStandbyActivity)) {
        }
        else {
            loadRemoteConfig();
        }
    }

    public void onActivityPaused(Activity activity) {
        pauseCount+=1;
        Analytics.onPause();
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
