/*
 * Start screen with links to the agreement and privacy policy, a start button that opens
 * registration, and an account takeover that uses a nickname and a ten-digit key. The takeover
 * runs in this order: dialog input, attemptLogin validation, a loading dialog, an advertising id
 * request, login loader 46, an optional favorite-id sync, then finishTakeover. finishTakeover
 * saves the session, user, push settings and preferences, tracks an event and shows a success
 * dialog. Its OK button loads the tutorial list and opens TopTabActivity. The back key sends the
 * task to the background instead of leaving this screen.
 */
package jp.garlero.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.BaseActivity;
import app.dialog.ErrorDialogBuilder;
import app.dialog.RegisterTakeoverDialog;
import app.dialog.SingleIconButtonDialogFactory;
import app.database.FavoriteUserDao;
import app.loader.LoginWithTokenLoader;
import app.model.EventTracker;
import app.model.TutorialManager;
import app.model.UserSession;
import app.util.ProgressDialogs;
import app.util.PushNotifier;

import analytics.Analytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garlero.R;
import jp.garlero.service.FavoriteUserManager;
import jp.garlero.ui.activity.register.RegisterActivity;
import jp.garlero.util.app.CustomApplication;

import org.apache.http.util.TextUtils;

import screen.ScreenType;

/**
 * アプリのアビリティを示す画面です。
 */
public class AppAbilityActivity extends BaseActivity {
    /**
     * Both loading helpers lock on the activity around the shared ProgressDialogs calls, which are
     * reached from both the button flow and loader callbacks.
     */
    private void hideLoading() {
        synchronized(this) {
            ProgressDialogs.dismissLoadingDialog();
        }
    }

    private void showLoading() {
        synchronized (this) {
            ProgressDialogs.showLoadingDialog(this, null, false);
        }
    }

    /**
     * Runs only after a successful login. The token and login date are saved first, then the
     * profile, push settings and preferences, before the success dialog appears.
     */
    private void finishTakeover(LoginWithTokenLoader.LoginResult result, String token, String advertisingId) {
        UserSession session = new UserSession();
        session.saveUserToken(token);
        session.saveLoginDate();
        // result.coinNumがあればプロフィールを更新する
        if (result.coinNum != null) {
            // When the login result carries its own coin count, that value replaces the profile's
            // before the profile is saved.
            result.profile.coinNum = result.coinNum;
        }
        UserSession.saveUser(result.profile);

        // プッシュメッセージ設定を保存
        PushNotifier.setVoipPushPermission(result.voipPushPermission, result.voipReceiveStartHour, result.voipReceiveEndHour);
        //プリファレンスを保存する
        RegisterActivity.saveUserPreferences(this, result.purchased, result.ageVerificationStatus, result.needsAgeVerification, advertisingId);

        // 引き継ぎ成功をトラックするイベントを投げる
        EventTracker.trackEvent("aoodi4");

        // 成功ポップアップを出す
        SingleIconButtonDialogFactory factory = new SingleIconButtonDialogFactory();
        AppAbilityActivity activity = this;
        Dialog dialog = factory.createDialog(this,
                getString(R.string.register_takeover_acoount_alert_title_success),
                getString(R.string.register_takeover_account_alert_message_success),
                getString(R.string.button_common_ok),
                v -> activity.onTakeoverSuccessOk(v),
                false);
        // The dialog's button calls onTakeoverSuccessOk, which starts the move to the top tabs.
        dialog.show();
    }

    private void onTakeoverSuccessOk(View v) {
        navigateToTopTab();
    }

    private void navigateToTopTab() {
        // タスクを開始して、その結果としてページ遷移する
        showLoading();
        // Both callbacks do the same thing, so a failed tutorial load still leads to
        // TopTabActivity and does not stop the user.
        CustomApplication.tutorialManager.loadTutorialList(this, new TutorialManager.TutorialListCallback() {
            @Override
            public void onSuccess() {
                // When either CustomApplication flag reports true, the callback returns without
                // opening TopTabActivity and without finishing this screen.
                if(CustomApplication.isStarUpdateEnabled() || CustomApplication.isCallEnabled()) {
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), TopTabActivity.class);
                startActivity(intent);

                finish();
            }

            @Override
            public void onFailure() {
                if(CustomApplication.isStarUpdateEnabled() || CustomApplication.isCallEnabled()) {
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), TopTabActivity.class);
                startActivity(intent);

                finish();
            }
        });
    }

    /**
     * Checks run in a fixed order: empty nickname, empty key, then key format. The first failure
     * shows its own error dialog and returns false, so at most one dialog appears.
     */
    private boolean validateInputs(String nickname, String key) {
        String title;
        String message;
        AlertDialog.Builder builder;

        if (TextUtils.isEmpty(nickname)) {
            title = getString(R.string.register_takeover_account_alert_title_err);
            message = getString(R.string.register_takeover_account_alert_message_err_nickname_empty);
            builder = new ErrorDialogBuilder(this, title, message, null);
            builder.show();
            return false;
        }

        if (TextUtils.isEmpty(key)) {
            title = getString(R.string.register_takeover_account_alert_title_err);
            message = getString(R.string.register_takeover_account_alert_message_err_key_empty);
            builder = new ErrorDialogBuilder(this, title, message, null);
            builder.show();
            return false;
        }

        // With both anchors, find succeeds only when the whole key is exactly ten ASCII digits;
        // "0123456789" passes, but "12345" or "012345678a" fails.
        Pattern pattern = Pattern.compile("^[0-9]{10}$");
        Matcher matcher = pattern.matcher(key);
        boolean valid = matcher.find();
        if (!valid) {
            title = getString(R.string.register_takeover_account_alert_title_err);
            message = getString(R.string.register_takeover_account_alert_message_err_key_format);
            builder = new ErrorDialogBuilder(this, title, message, null);
            builder.show();
            return false;
        }

        return true;
    }

    private void startTakeover(String userName, String userToken, String advertisingId) {
        loadTakeoverAccount(userName, userToken, advertisingId);
    }

    private void loadTakeoverAccount(final String userName, final String userToken, final String advertisingId) {
        final LoaderManager manager = LoaderManager.getInstance(this);
        // restartLoader with id 46 replaces any earlier takeover loader, so each attempt starts a
        // new login request.
        manager.restartLoader(46, null, new LoaderManager.LoaderCallbacks<LoginWithTokenLoader.LoginResult>() {
            @Override
            public Loader<LoginWithTokenLoader.LoginResult> onCreateLoader(int id, Bundle args) {
                return new LoginWithTokenLoader(AppAbilityActivity.this, advertisingId, userName, userToken);
            }

            @Override
            public void onLoaderReset(Loader<LoginWithTokenLoader.LoginResult> loader) {
                // nothing to do
            }

            @Override
            public void onLoadFinished(Loader<LoginWithTokenLoader.LoginResult> loader, final LoginWithTokenLoader.LoginResult result) {
                // Destroying the loader before handling the result keeps the loader manager from
                // delivering the same login result again.
                manager.destroyLoader(loader.getId());

                if (!result.success) {
                    hideLoading();

                    // Result code 404 means no account matched the nickname and key; every other
                    // failure is shown as a network error.
                    if (result.resultCode == 404) {
                        // アカウントが存在しない場合
                        String errTitle = AppAbilityActivity.this.getString(R.string.register_takeover_acoount_alert_title_not_found);
                        String errMessage = AppAbilityActivity.this.getString(R.string.register_takeover_acoount_alert_message_not_found);
                        new ErrorDialogBuilder(AppAbilityActivity.this, errTitle, errMessage, null).show();
                    } else {
                        // 接続エラー
                        ErrorDialogBuilder.createNetworkErrorDialog(AppAbilityActivity.this, null).show();
                    }

                    return;
                }
                // リストア完了
                Runnable completion = () -> onTakeoverReady(result, userToken, advertisingId);
                if (result.profile != null) {
                    // Favorite user ids are synced before the session is saved, so the next
                    // screens already have them; without a profile there are no favorite ids and this
                    // step is skipped.
                    FavoriteUserManager.INSTANCE.syncFavoriteUserIdsInBackground(new FavoriteUserDao(CustomApplication.appContext), result.profile.favoriteIds, () -> completion.run());
                } else {
                    completion.run();
                }
            }

            private void onTakeoverReady(LoginWithTokenLoader.LoginResult result, String token, String advertisingId) {
                // Loading is hidden here, on the success path, just before finishTakeover shows
                // its dialog.
                hideLoading();
                finishTakeover(result, token, advertisingId);
            }
        });
    }

    private void attemptLogin(String userName, String userToken) {
        // アドバタイズIDを取得して引き継ぎを実行する
        if (userName == null || userToken == null) {
            return;
        }

        // バリデーション
        boolean valid = validateInputs(userName, userToken);
        if (!valid) {
            return;
        }

        // The loading dialog is shown only after validation passes. It is hidden either on a
        // loader failure or in onTakeoverReady.
        showLoading();
        Analytics.requestIdfa(this, (advertisingId -> startTakeover(userName, userToken, advertisingId)));
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Androidの「戻る」ボタンを押しても戻らないようにする
        moveTaskToBack(true);
    }

    //----------------------------------------------------------------------------------------------
    // その他
    //----------------------------------------------------------------------------------------------
    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    //----------------------------------------------------------------------------------------------
    // ライフサイクル
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (redirected) {
            return;
        }

        setContentView(R.layout.activity_app_ability);

        TextView agreementTv = findViewById(R.id.agreementTv);
        String agreementText = CustomApplication.appContext.getString(R.string.activity_app_ability_agreement);
        agreementTv.setText(HtmlCompat.fromHtml(agreementText, HtmlCompat.FROM_HTML_MODE_LEGACY));

        TextView privacyPolicyTv = findViewById(R.id.privacyPolicyTv);
        String privacyPolicyText = CustomApplication.appContext.getString(R.string.activity_app_ability_privacy_policy);
        privacyPolicyTv.setText(HtmlCompat.fromHtml(privacyPolicyText, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Registration started by onClickStartBtn under 20001 closes this screen when it returns
        // RESULT_OK.
        if (requestCode == 20001 && resultCode == RESULT_OK) {
            finish();
        }

        if (requestCode == 20002 && resultCode == RESULT_OK) {
            finish();
        }
    }

    //----------------------------------------------------------------------------------------------
    // UIイベント
    //----------------------------------------------------------------------------------------------

    /**
     * 「ユーザーの同意を得る」のタップ
     */
    public void onClickAgreementBtn(View v) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The URL reaches WebViewActivity through the EXTRA_URL extra; onClickPrivacyPolicyBtn
        // uses the same pattern.
        intent.putExtra("EXTRA_URL", "https://terms.example/agreement");
        this.startActivity(intent);
    }

    /**
     * 「スタート」ボタンのタップ
     */
    public void onClickStartBtn(View v) {
        // 会員登録へ遷移する
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, 20001);
    }

    /**
     * 「プライバシー指針」へのリンク
     */
    public void onClickPrivacyPolicyBtn(View v) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("EXTRA_URL", "https://terms.example/privacy");
        this.startActivity(intent);
    }

    public void onClickLoginBtn(View v) {
        RegisterTakeoverDialog dialog = new RegisterTakeoverDialog();
        AppAbilityActivity activity = this;
        android.app.Dialog dia = dialog.createDialog(this,
                (userName, userToken) -> activity.attemptLogin(userName, userToken));
        dia.show();
    }
}
