/*
 * Runs the app's launch sequence. On creation it starts any flagged local table migrations in
 * parallel behind a spinner, then asks the server for status and version data. Depending on that
 * data it may resend a saved call log, then loads prefectures, and either fetches the profile and
 * tutorial list or goes straight to the logged-out screen. Each screen change is handed to
 * proceedWhenReady, which holds the latest requested action until neither migration status map has
 * a false entry. At that point it dismisses both spinners and runs the action once. Every
 * migration callback re-checks readiness, so whichever finishes last releases the waiting action.
 * Load failures all end in a retry dialog that restarts from the version check.
 */
package jp.garlero.ui.activity;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.api.SendCallLogTask;

import app.base.BaseActivity;

import app.model2.Chat;

import app.database.FavoriteUserDao;

import app.dialog.ConfirmDialogBuilder;

import app.loader.PrefectureLoader;
import app.loader.ServerInfoLoader;
import app.loader.UserProfileLoader;

import migration.AsyncStep;
import migration.CallHistoryTask;
import migration.MessageCountTask;
import migration.SentMessageUserTask;
import migration.SentWinkUserTask;

import app.model.CallPermitManager;
import app.model.TutorialManager;
import app.model.UserSession;

import screen.ScreenType;

import status.AccountStatus;

import app.util.PushNotifier;
import app.util.SessionStore;

import app.util2.AppVersion;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garlero.R;
import jp.garlero.fcm.NotificationPrefs;
import jp.garlero.service.CameraPermissionHelper;
import jp.garlero.service.FavoriteUserManager;
import jp.garlero.util.app.AdMediationPrefs;
import jp.garlero.util.app.CustomApplication;

public class WelcomeActivity extends BaseActivity {
    /**
     * Set in onCreate and read only by launchMainScreen, where a true value stops notification
     * extras from being passed on to the main screen.
     */
    public boolean isRestarted = false;

    // テーブルの移行処理の状態を管理する
    private Map<String, Boolean> tableMigrationStatus = new HashMap<>();
    /**
     * Shown only if some table task is still pending after runDatabaseMigrations returns. It is
     * dismissed by proceedWhenReady once everything is done.
     */
    private ProgressDialog migrationDialog = null;

    // ログインユーザーに関わるテーブルの移行処理の状態を管理する
    private final Map<String, Boolean> userMigrationStatus = new HashMap<>();
    private ProgressDialog userMigrationDialog = null;

    /**
     * The most recent action waiting for migrations to finish. A newer non-null request replaces
     * one that has not run yet, and the field is cleared after it runs.
     */
    private Runnable pendingAction;

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the inherited redirected flag is set, none of this activity's setup runs. onPause
        // and onResume use the same guard.
        if(redirected){
            return;
        }
        setContentView(R.layout.activity_welcome);

        // 保存された状態があり、アプリが初期化されていなければ再生成による起動とみなす
        this.isRestarted = savedInstanceState != null && !CustomApplication.isInitialized();

        // ランチャーから起動され、タスクのルートでない場合は終了する
        if (!this.isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            // Finishing here happens before setInitialized and before any migration starts, so a
            // duplicate launcher entry changes nothing and leaves the existing task as it is.
            this.finish();
            return;
        }

        // 初期化済みフラグを立てる
        CustomApplication.setInitialized(true);

        // 起動日時を保存する
        SharedPreferences preferencesTutorial = CustomApplication.appContext.getSharedPreferences("postme_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesTutorial.edit();
        // Stores the launch time as epoch milliseconds under LAUNCH_APP_DATE in the postme_pref
        // file.
        editor.putLong("LAUNCH_APP_DATE", new Date().getTime());
        editor.apply();

        // 全てのテーブルの移行処理を実行する(DBまわり)
        runDatabaseMigrations();

        // Checkバージョンを実行する
        checkAppVersion();

        // Permissionのため NotificationChannel を作っておく
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.S && !CameraPermissionHelper.areNotificationsEnabled(CustomApplication.appContext) ) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(CustomApplication.appContext);
            String categoryName = PushNotifier.getCategoryName(NotificationPrefs.NotificationType.PERMISSION_REQUEST);
            if (notificationManager.getNotificationChannel(categoryName) == null) {
                NotificationChannel channel = new NotificationChannel(categoryName, categoryName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(redirected){
            return;
        }
        //　ON PAUSEの状態になるとEnable状態にする
        CallPermitManager.getInstance().setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(redirected){
            return;
        }
        //　ON RESUME の状態になるとDisable状態にする
        CallPermitManager.getInstance().setEnabled(false);
    }

    /**
     * 全てのテーブルの移行処理を実行する
     */
    private void runDatabaseMigrations() {
        // Each migration is driven by a boolean flag in postme_pref. A missing flag defaults to
        // false, which means there is nothing to migrate.
        SharedPreferences prefs = getSharedPreferences("postme_pref", MODE_PRIVATE);

        // The call history task reports a CallHistoryTask.Result rather than an AsyncStep.Result,
        // so it has its own callback instead of going through migrateTable.
        if (prefs.getBoolean("SHOULD_MIGRATE_CALL_HISTORIES_TABLE", false)) {
            this.tableMigrationStatus.put("SHOULD_MIGRATE_CALL_HISTORIES_TABLE", false);
            // THREAD_POOL_EXECUTOR lets the migration tasks run in parallel, rather than one after
            // another as plain AsyncTask.execute would.
            new CallHistoryTask(this, r -> onCallHistoryMigrated(prefs, r)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        this.migrateTable(prefs, "SHOULD_MIGRATE_MESSAGE_COUNTS_TABLE", MessageCountTask::new);
        this.migrateTable(prefs, "SHOULD_MIGRATE_SENT_MESSAGE_USERS_TABLE", SentMessageUserTask::new);
        this.migrateTable(prefs, "SHOULD_MIGRATE_SENT_WINK_USERS_TABLE", SentWinkUserTask::new);

        // If no flag was set, the map is empty, this check passes, and no spinner is shown.
        if (!this.isTableMigrationDone()) {
            this.migrationDialog = new ProgressDialog(this);
            this.migrationDialog.setMessage(getString(R.string.progress_dialog_migrate_database));
            this.migrationDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Neither a touch outside nor the back key can close the spinner, so the user cannot
            // move on while tables are being rewritten.
            this.migrationDialog.setCanceledOnTouchOutside(false);
            this.migrationDialog.setCancelable(false);
            this.migrationDialog.show();
        }
    }

    /**
     * 特定のテーブルの移行処理を実行する
     */
    private void migrateTable(SharedPreferences prefs, String prefKey, AsyncStep.Factory factory) {
        // For example, if SHOULD_MIGRATE_MESSAGE_COUNTS_TABLE is true, an entry under that key is
        // set to false and the task starts. Its completion later flips the entry to true through
        // onTableMigrated.
        if (prefs.getBoolean(prefKey, false)) {
            this.tableMigrationStatus.put(prefKey, false);
            factory.create(this, r -> onTableMigrated(prefKey, prefs, r))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 全てのテーブル移行が完了したかを返す
     */
    private boolean isTableMigrationDone() {
        // Returns false at the first entry still in progress. It returns true for an empty map.
        for(Map.Entry<String, Boolean> entry : this.tableMigrationStatus.entrySet()) {
            if(entry.getValue() == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * 全てのユーザ系テーブルの移行が完了したかを返す
     */
    private boolean isUserMigrationDone() {
        for(Map.Entry<String, Boolean> entry : userMigrationStatus.entrySet()) {
            if(entry.getValue() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * テーブルの移行が完了したことを通知する
     * @param prefCollName 移行フラグのキー
     * @param prefs         移行フラグを保存している SharedPreferences
     */
    private void onTableMigrated(String prefCollName, SharedPreferences prefs, AsyncStep.Result r) {
        // The entry is marked done even on failure, so a failed task never blocks navigation. The
        // preference flag is cleared only on success, so a failed table is tried again on the next
        // launch.
        this.tableMigrationStatus.put(prefCollName, true);
        this.onMigrationStepDone();

        if(r != null && r.isSuccess()) {
            prefs.edit().putBoolean(prefCollName, false).apply();
        }
    }

    /**
     * CALLHISTORYのテーブル移行が完了したことを通知する。
     */
    private void onCallHistoryMigrated(SharedPreferences prefs, CallHistoryTask.Result r) {
        // Follows the same rule as onTableMigrated: it always unblocks readiness, and clears the
        // persistent flag only when the task succeeded.
        this.tableMigrationStatus.put("SHOULD_MIGRATE_CALL_HISTORIES_TABLE", true);
        this.onMigrationStepDone();
        if(r != null && r.isSuccess()) {
            prefs.edit().putBoolean("SHOULD_MIGRATE_CALL_HISTORIES_TABLE", false).apply();
        }
    }

    /**
     * お気に入りユーザーをサーバーに保存するステップを完了にする
     */
    private void onFavoriteTableMigrated() {
        this.userMigrationStatus.put("SHOULD_MIGRATE_FAVORITE_USER_TABLE_TO_SERVER", true);
        this.onFavoriteStepDone();
    }

    /**
     * The flag is cleared as soon as the favorite list arrives, before the server sync finishes.
     * The status entry is set true only when the sync's completion callback calls
     * onFavoriteTableMigrated.
     */
    private void onFavoriteUsersSynced(SharedPreferences prefs, FavoriteUserDao favoriteUserDao, List favoriteList) {
        //　移行フラグを下ろし、お気に入りユーザーをサーバーへ同期する
        prefs.edit().putBoolean("SHOULD_MIGRATE_FAVORITE_USER_TABLE_TO_SERVER", false).apply();
        FavoriteUserManager.INSTANCE.syncFavoriteUserIdsInBackground(favoriteUserDao, favoriteList, () -> WelcomeActivity.this.onFavoriteTableMigrated());
    }
    /**
     * ネットワークエラーのダイアログを表示する
     * * リトライでバージョンチェックをやり直し、キャンセルで終了する
     */
    private void showNetworkError() {
        // Retry calls checkAppVersion, so the whole server sequence starts again from the version
        // check rather than from the step that failed.
        ConfirmDialogBuilder builder = new ConfirmDialogBuilder(this
                , getString(R.string.dialog_common_title_err)
                , getString(R.string.dialog_common_message_network_err)
                , getString(R.string.button_common_retry)
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WelcomeActivity.this.checkAppVersion();
            }
        });

        AlertDialog alertDialog = builder.create();
        // If the dialog is cancelled instead of retried, the activity finishes and the launch
        // sequence stops.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WelcomeActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    /**
     * ログインユーザーに関わるテーブルの移行処理を実行する
     *
     * @param hasToken ユーザ Token があるか
     */
    private void checkUserMigration(boolean hasToken) {
        // Called from checkLoginStatus once the login state is known. This is the only place that
        // can add an entry to userMigrationStatus.
        this.migrateFavoriteUserTable(CustomApplication.appContext.getSharedPreferences("postme_pref", MODE_PRIVATE), hasToken);

        // The map stays empty when the flag is unset or there is no token, so no second spinner
        // appears in those cases.
        if (!this.isUserMigrationDone()) {
            this.userMigrationDialog = new ProgressDialog(WelcomeActivity.this);

            this.userMigrationDialog.setMessage(CustomApplication.appContext.getString(R.string.progress_dialog_migrate_database_with_user_login));
            this.userMigrationDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.userMigrationDialog.setCanceledOnTouchOutside(false);
            this.userMigrationDialog.setCancelable(false);
            this.userMigrationDialog.show();
        }
    }

    /**
     * お気に入りユーザーのローカルストレージをサーバーに保存する処理を実行する
     */
    private void migrateFavoriteUserTable(SharedPreferences prefs, boolean hasToken) {
        if (!prefs.getBoolean("SHOULD_MIGRATE_FAVORITE_USER_TABLE_TO_SERVER", false)) {
            return;
        }

        // Without a token nothing can be sent to the server. The flag is cleared here, so this
        // migration is not attempted again after a later login.
        if (!hasToken) {
            //　ログインしていない場合は移行せずにフラグを下ろす
            prefs.edit().putBoolean("SHOULD_MIGRATE_FAVORITE_USER_TABLE_TO_SERVER", false).apply();
            return;
        }

        //　移行中として登録する
        this.userMigrationStatus.put("SHOULD_MIGRATE_FAVORITE_USER_TABLE_TO_SERVER", false);
        final FavoriteUserDao favoriteUserDao = new FavoriteUserDao(CustomApplication.appContext);
        // The favorite list loaded here is passed to onFavoriteUsersSynced, which starts the
        // upload.
        FavoriteUserManager.INSTANCE.refreshFavoriteUsers(this, favoriteUserDao, data -> WelcomeActivity.this.onFavoriteUsersSynced(prefs, favoriteUserDao, data));
    }

    /**
     * 全ての移行処理が完了していれば待機中の処理を実行する
     * @param runnable 待機させる処理(null の場合は既存の処理を保持する)
     */
    private synchronized void proceedWhenReady(Runnable runnable){
        if(runnable != null){
            this.pendingAction = runnable;
        }

        if (!this.isTableMigrationDone() || !this.isUserMigrationDone()) {
            return;
        }

        if (this.migrationDialog != null) {
            this.migrationDialog.dismiss();
        }
        if (this.userMigrationDialog != null) {
            this.userMigrationDialog.dismiss();
        }

        if(this.pendingAction != null){
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    /**
     * Migration callbacks pass null, so they re-check readiness without replacing the pending
     * action.
     */
    private void onMigrationStepDone(){
        this.proceedWhenReady(null);
    }

    /**
     * The favorite sync callback passes null, so it re-checks readiness without replacing the
     * pending action.
     */
    private void onFavoriteStepDone(){
        this.proceedWhenReady(null);
    }

    /**
     * 都道府県マスタを取得し、ログイン状態に応じて次の処理へ進む
     */
    private void checkLoginStatus() {
        // restartLoader with id 6 discards any earlier loader under that id, so each call makes a
        // fresh request.
        LoaderManager.getInstance(this).restartLoader(6, null, new LoaderManager.LoaderCallbacks<PrefectureLoader.PrefectureResult>() {
            @Override
            public Loader<PrefectureLoader.PrefectureResult> onCreateLoader(int i, Bundle bundle) {
                return new PrefectureLoader(WelcomeActivity.this, 1L);
            }

            @Override
            public void onLoadFinished(Loader<PrefectureLoader.PrefectureResult> loader, PrefectureLoader.PrefectureResult result) {

                // Destroying the loader at once means its result is handled only this one time.
                LoaderManager.getInstance(WelcomeActivity.this).destroyLoader(loader.getId());
                // The retry in the error dialog restarts from checkAppVersion, not from the
                // prefecture load.
                if (!result.success) {
                    WelcomeActivity.this.onLoadError();
                    return;
                }

                // The prefecture list is stored before the login branch, so both paths that follow
                // have it available.
                SessionStore.savePrefectures(result.prefectures);

                UserSession userRepository = new UserSession();
                final boolean hasToken = userRepository.hasUserToken();
                // User migration is registered before either branch asks to navigate, so both
                // branches wait for the favorite sync.
                WelcomeActivity.this.checkUserMigration(hasToken);

                // A logged-in user goes on to the profile fetch. Otherwise the app opens
                // AppAbilityActivity once migrations are done.
                if (hasToken) {
                    WelcomeActivity.this.checkServiceAgreement();
                }
                else {
                    WelcomeActivity.this.proceedWhenReady(() -> this.launchAppScreen());
                }
            }

            /**
             * 未ログインの場合の画面へ遷移する
             */
            private void launchAppScreen() {
                Intent intent = new Intent(WelcomeActivity.this, AppAbilityActivity.class);
                WelcomeActivity.this.startActivity(intent);
                WelcomeActivity.this.finish();
            }

            @Override
            public void onLoaderReset(Loader<PrefectureLoader.PrefectureResult> loader) {

            }
        });
    }

    /**
     * AppVersionを取得するAPIの実行(ServerInfoLoader)
     * [Login状態問わず]
     */
    private void checkAppVersion() {
        // Uses loader id 23. The request carries this build's version name, which the server uses
        // to decide the account status.
        LoaderManager.getInstance(this).restartLoader(23, null, new LoaderManager.LoaderCallbacks<ServerInfoLoader.ServerInfo>() {
            @Override
            public Loader<ServerInfoLoader.ServerInfo> onCreateLoader(int i, Bundle bundle) {
                String currentVersion = AppVersion.getVersionName(WelcomeActivity.this);
                return new ServerInfoLoader(WelcomeActivity.this, currentVersion);
            }

            @Override
            public void onLoadFinished(Loader<ServerInfoLoader.ServerInfo> loader, ServerInfoLoader.ServerInfo serverInfo) {

                LoaderManager.getInstance(WelcomeActivity.this).destroyLoader(loader.getId());
                if (!serverInfo.success) {
                    WelcomeActivity.this.onLoadError();
                    return;
                }

                AccountStatus status = serverInfo.status;
                // Maintenance and outdated-client statuses end the sequence here. The return also
                // skips the application settings block below.
                if (status == AccountStatus.MAINTENANCE) {
                    WelcomeActivity.this.proceedWhenReady(() -> this.showMaintenance());
                    return;
                }
                else if (status == AccountStatus.OUTDATED_CLIENT) {
                    WelcomeActivity.this.proceedWhenReady(() -> this.showNewVersion(serverInfo));
                    return;
                }

                SharedPreferences preferences = WelcomeActivity.this.getSharedPreferences("postme_pref", MODE_PRIVATE);
                // A saved history id and duration, both positive, mark a call log that was never
                // sent. The -1 defaults mean there is none. For example, id 42 with 30 seconds
                // goes to resumeCallHistory, and the prefecture load waits until that send
                // succeeds.
                long historyId = preferences.getLong("temp_call_phone_history_id", -1L);
                int seconds = preferences.getInt("temp_call_phone_history_seconds", -1);
                if (historyId > 0 && seconds > 0) {
                    WelcomeActivity.this.resumeCallHistory(historyId, seconds);
                }
                else {
                    WelcomeActivity.this.checkLoginStatus();
                }

                // Server flags, limits, URLs and ad mediation ratios are copied into
                // application-wide state only when the status allowed the launch to continue.
                CustomApplication.setLaunchReady(serverInfo.availableAppWhileAgePending);
                CustomApplication.setInvitationBannerMessage(serverInfo.invitationBannerMessage);
                CustomApplication.setInJapanMasterData(serverInfo.availableChat);
                CustomApplication.setInReviewMasterData(serverInfo.availableBoardMessage);
                CustomApplication.setDisplayMode(serverInfo.loginCount);
                CustomApplication.setMovieSendEnabled(serverInfo.availableSendMediaMovie);
                CustomApplication.setSoundSendEnabled(serverInfo.availableSendMediaSound);
                CustomApplication.setAvailableSubMovieMasterData(serverInfo.availableSubMovie);
                CustomApplication.setAvailableMovieTrimmingMasterData(serverInfo.availableUploadMovie);
                CustomApplication.setPointsByUser(serverInfo.countsByKind);
                CustomApplication.setPendingPoints(serverInfo.limitsByKind);
                CustomApplication.applyServerSettings(serverInfo.urlList);
                AdMediationPrefs.instance.saveMediationRatios(serverInfo.adMediation);
            }

            @Override
            public void onLoaderReset(Loader<ServerInfoLoader.ServerInfo> loader) {

            }

            private void showNewVersion(ServerInfoLoader.ServerInfo serverInfo) {
                Intent intent = new Intent(WelcomeActivity.this.getApplicationContext(), NewVersionActivity.class);
                intent.putExtra("url", serverInfo.url);
                // The message extra is added only when it is non-empty, so NewVersionActivity
                // receives no message key otherwise.
                if (serverInfo.message != null && serverInfo.message.length() != 0) {
                    intent.putExtra("message", serverInfo.message);
                }
                WelcomeActivity.this.startActivity(intent);
                WelcomeActivity.this.finish();
            }

            private void showMaintenance() {
                Intent intent = MaintenanceActivity.createIntent(WelcomeActivity.this);
                intent.putExtra("INTENT_KEY_BUTTON_NAME", WelcomeActivity.this.getString(R.string.penalty_app_finish_button));
                WelcomeActivity.this.startActivity(intent);
                WelcomeActivity.this.finish();
            }
        });
    }

    /**
     *  ユーザー情報を取得し、チュートリアル情報を読み込んでからメイン画面へ進む
     */
    private void checkServiceAgreement() {
        // Uses loader id 18 and follows the same restart-then-destroy pattern as the other
        // loaders.
        LoaderManager.getInstance(this).restartLoader(18, null, new LoaderManager.LoaderCallbacks<UserProfileLoader.UserProfileResult>() {
            @Override
            public Loader<UserProfileLoader.UserProfileResult> onCreateLoader(int i, Bundle bundle) {
                return new UserProfileLoader(WelcomeActivity.this, null, Boolean.TRUE);
            }

            @Override
            public void onLoadFinished(Loader<UserProfileLoader.UserProfileResult> loader, UserProfileLoader.UserProfileResult result) {

                LoaderManager.getInstance(WelcomeActivity.this).destroyLoader(loader.getId());
                if (!result.success) {
                    WelcomeActivity.this.onLoadError();
                    return;
                }

                SessionStore.bindPrefecture(result.user);
                // The profile is stored before the tutorial list is requested.
                UserSession.saveUser(result.user);

                // Both the success and the failure callback lead to launchMainScreen, so a failed
                // tutorial load never keeps the user out of the main screen.
                CustomApplication.tutorialManager.loadTutorialList(WelcomeActivity.this, new TutorialManager.TutorialListCallback() {
                    @Override
                    public void onSuccess() {
                        WelcomeActivity.this.proceedWhenReady(() -> this.launchMainAfterLoad());
                    }

                    @Override
                    public void onFailure() {
                        WelcomeActivity.this.proceedWhenReady(() -> this.launchMainAfterFailure());
                    }

                    private void launchMainAfterLoad() {
                        WelcomeActivity.this.launchMainScreen();
                    }

                    private void launchMainAfterFailure() {
                        WelcomeActivity.this.launchMainScreen();
                    }
                });
            }

            @Override
            public void onLoaderReset(Loader<UserProfileLoader.UserProfileResult> loader) {

            }
        });
    }

    /**
     *  通話復帰処理
     */
    private void resumeCallHistory(long callHistoryId, int seconds) {

        // On success the saved keys are removed, so the log is not sent again on the next launch.
        // On failure they are kept, and a retry goes back through checkAppVersion, which finds
        // them and resends the log.
        new SendCallLogTask(this, callHistoryId, seconds, true, new SendCallLogTask.Callback() {
            @Override
            public void onResult(SendCallLogTask.Result result) {
                if (result.success) {
                    SharedPreferences preferences = WelcomeActivity.this.getSharedPreferences("postme_pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // 通話履歴IDと通話時間を削除する
                    editor.remove("temp_call_phone_history_seconds");
                    editor.remove("temp_call_phone_history_id");
                    editor.apply();

                    WelcomeActivity.this.checkLoginStatus();
                }
                else {
                    WelcomeActivity.this.onLoadError();
                }
            }
        }).execute();
    }

    /**
     * ネットワークエラーが起きたとき
     */
    private void onLoadError() {
        // The error dialog waits until migrations are done, so it never appears while a migration
        // spinner is still up.
        this.proceedWhenReady(() -> this.showNetworkError());
    }

    /**
     * メイン画面へ遷移させる
     */
    private void launchMainScreen() {
        Intent intent = new Intent(WelcomeActivity.this, TopTabActivity.class);

        NotificationLeadActivity.NotificationLeadType notificationLeadType = (NotificationLeadActivity.NotificationLeadType) getIntent().getSerializableExtra("notificationLeadType");

        // Notification targets are forwarded only for a fresh launch: isLaunchedFromHistory must
        // be false, the activity must not have been restarted, and a lead type must be present.
        if (!this.isLaunchedFromHistory() && !this.isRestarted && notificationLeadType != null) {
            // 履歴からの起動でも再生成による起動でもないときに、通知の遷移先を引き継ぐ
            intent.putExtra("notificationLeadType", notificationLeadType);
            switch(notificationLeadType) {
                case MAIL_DETAIL:
                    // The mail user id defaults to 0 and is forwarded only when it is positive.
                    long mailUserId = getIntent().getLongExtra("mailUserId", 0L);
                    if(mailUserId > 0L){
                        intent.putExtra("mailUserId", mailUserId);
                    }
                    break;

                case CALL_RECEIVE:
                    Chat chat = (Chat) getIntent().getSerializableExtra("callerInfo");
                    if(chat != null){
                        // The caller's chat id is recorded in CallPermitManager before the caller
                        // info is handed to TopTabActivity.
                        CallPermitManager.getInstance().setCallId(chat.id);
                        intent.putExtra("callerInfo", chat);
                    }
                    break;

                default:
                    break;
            }
        }

        startActivity(intent);
        this.finish();
    }
}
