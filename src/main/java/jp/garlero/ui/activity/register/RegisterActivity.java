/*
 * Runs the sign-up screen, where the user's nickname, gender, birthday and area are gathered into
 * a UserProfileDraft that the view setup code binds to the widgets. Pressing Next asks Analytics
 * for the device identifier, then a server check decides between three paths: a ban dialog that
 * closes the screen, logging in the existing account tied to that identifier, or creating a new
 * account from the draft. Both success paths store the token, login date, user record and
 * preference flags, and then wait for the tutorial list before opening TopTabActivity. Every path
 * shares one loading dialog, shown and hidden through showLoading and hideLoading.
 */
package jp.garlero.ui.activity.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loader.CreateUserLoader;
import app.loader.IdfaExistLoader;
import app.loader.LoginWithIdfaLoader;

import app.model.EventTracker;
import app.model.TutorialManager;
import app.model.UserProfileDraft;
import app.model.UserSession;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.base.BaseActivity;

import analytics.Analytics;
import analytics.IdfaCallback;

import app.dialog.DatePickerHelper;
import app.dialog.ErrorDialogBuilder;
import app.dialog.PrefectureAreaDialog;
import dialog.WelcomeDialog;

import app.util.ProgressDialogs;
import app.util.PushNotifier;
import app.util.ReviewPrompt;

import app.model.gender.Gender;

import app.model2.Country;

import app.database.FavoriteUserDao;

import jp.garlero.R;
import jp.garlero.service.FavoriteUserManager;
import jp.garlero.ui.activity.TopTabActivity;
import jp.garlero.util.app.CustomApplication;

import java.util.Date;

import screen.ScreenType;

/**
 * 名前を登録するアクティビティ
 */
public class RegisterActivity extends BaseActivity implements View.OnLongClickListener {


    /** 連打対策 */
    private boolean canRegister = true;
    /** リポジトリ */
    private UserSession userInfo;

    /** ユーザー登録ドラフト */
    private final UserProfileDraft registerForm = new UserProfileDraft();

    private EditText nameEditText;

    /**
     * トップ画面へ遷移する
     */
    private void goToTopTab() {
        // The loading dialog stays on screen until this activity finishes. It covers the tutorial
        // request and also the case where no navigation happens.
        showLoading();
        // RESULT_OK is set before the asynchronous tutorial request, so it is already in place
        // whenever finish runs.
        setResult(RESULT_OK, new Intent());
        CustomApplication.tutorialManager.loadTutorialList(this, new TutorialManager.TutorialListCallback() {
            @Override
            public void onSuccess() {
                // Navigation happens only when neither the star-update flag nor the call flag is
                // set. If either is set, this callback does nothing: the activity stays open with
                // the loading dialog shown.
                if (!(CustomApplication.isStarUpdateEnabled() || CustomApplication.isCallEnabled())) {
                    Intent intent = new Intent(RegisterActivity.this, TopTabActivity.class);
                    RegisterActivity.this.startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure() {
                // Failing to load the tutorial list does not block sign-in. It takes the same flag
                // check and navigation as success.
                if (!(CustomApplication.isStarUpdateEnabled() || CustomApplication.isCallEnabled())) {
                    Intent intent = new Intent(RegisterActivity.this, TopTabActivity.class);
                    RegisterActivity.this.startActivity(intent);
                    finish();
                }
            }
        });
    }

    /// event handlers
    private void onNextClick(View view) {
        startVerification();
    }

    /// private
    private void updateBirthDate(TextView textView, Date date) {
        // The draft stores the date and also formats it, so the label always shows the draft's own
        // text rather than the raw Date.
        registerForm.setBirthday(date);
        textView.setText(registerForm.getBirthdayText());
    }

    private void pickBirthDate(TextView textView, View view) {
        // The picker opens on the draft's current birthday. The chosen date comes back through
        // updateBirthDate, which writes both the draft and the label.
        DatePickerHelper.showDatePicker(this, registerForm.getBirthday(), birthday -> updateBirthDate(textView, birthday));
    }

    private void pickArea(TextView textView, View view) {
        // The dialog opens with the draft's current area preselected. Cancelling leaves both the
        // draft and the label unchanged.
        new PrefectureAreaDialog(
                CustomApplication.appContext.getString(R.string.register_activity_enter_area_title),
                this,
                false,
                registerForm.getArea(),
                new PrefectureAreaDialog.Callback() {
                    @Override
                    public void onSelected(@NonNull Country country) {
                        registerForm.setArea(country);
                        // The label is read back from the draft after setArea, so it always shows
                        // what createAccount will send.
                        textView.setText(registerForm.getArea().name);
                    }

                    @Override
                    public void onCancel() {

                    }
                }
        ).show();
    }

    private static void configureGenderTab(TabLayout.Tab tab, int position) {
        // Tab positions map directly to Gender ordinals. A position past the last Gender gets an
        // empty label instead of an ArrayIndexOutOfBoundsException.
        tab.setText(position < Gender.values().length ? Gender.values()[position].getLabel() : "");
    }

    private void fillRandomName(View view) {
        // setText triggers the watcher added in setupNameField, so the random name also reaches
        // the draft through setNicknameInput.
        nameEditText.setText(registerForm.pickRandomNickname());
        // Moves the cursor to the end of the new text, so further typing appends to it.
        nameEditText.setSelection(nameEditText.getText().length());
    }

    /**
     * アカウント登録開始
     */
    private synchronized void startVerification() {
        // Shares the activity monitor with showLoading and hideLoading. The flag stops a second
        // tap from starting another identifier request while one is pending.
        if (!canRegister) {
            return;
        }
        canRegister = false;
        showLoading();
        final RegisterActivity self = this;
        Analytics.requestIdfa(self, new IdfaCallback() {
            @Override
            public void onResult(@NonNull String idfa) {
                // The guard reopens as soon as the identifier arrives, before the server existence
                // check starts.
                canRegister = true;
                checkNameAvailability(idfa);
            }
        });
    }

    /**
     * アカウントを作成する
     *
     * @param idfa     IDFA
     * @param gender   性別
     * @param birthday 誕生日
     */
    private void createAccount(@NonNull final String idfa, @NonNull String nickname, long prefectureId,
                               @NonNull Gender gender, @NonNull Date birthday) {
        // The LoaderCallbacks are anonymous inner classes, so self gives them the activity as the
        // loader Context.
        final RegisterActivity self = this;
        showLoading();
        // restartLoader with id 16 drops any earlier loader under that id. This way each call
        // builds a new CreateUserLoader from the current arguments.
        LoaderManager.getInstance(this).restartLoader(16, null, new LoaderManager.LoaderCallbacks<CreateUserLoader.CreateUserResult>() {
            @NonNull
            @Override
            public Loader<CreateUserLoader.CreateUserResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new CreateUserLoader(self, nickname, idfa, prefectureId, gender, birthday);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<CreateUserLoader.CreateUserResult> loader, CreateUserLoader.CreateUserResult data) {
                // Destroying the loader once its result arrives keeps the LoaderManager from
                // holding and handing back this result later.
                LoaderManager.getInstance(self).destroyLoader(loader.getId());
                hideLoading();
                if (data.success) {
                    // ユーザートークン保存
                    userInfo.saveUserToken(data.token);
                    // ログイン日時保存
                    userInfo.saveLoginDate();

                    // ユーザー情報保存
                    UserSession.saveUser(data.profile);

                    // その他情報を保存
                    saveUserPreferences(self, false, 0,
                            data.needsAgeVerification, idfa);

                    EventTracker.trackEvent("r5vl75");

                    // 男
                    if (data.profile.genderType == Gender.MALE.getValue()) {
                        EventTracker.trackEvent("l29y48");
                    }
                    // 女
                    else {
                        EventTracker.trackEvent("glbk6n");
                    }

                    // アプリレビュー促進チェック済みにする
                    ReviewPrompt.instance.setDetailDialogShown(true);

                    // hideLoading ran at the start of this callback, so the dialog is shown again
                    // to cover the tutorial request below.
                    showLoading();

                    setResult(RESULT_OK, new Intent());
                    // チュートリアル情報取得
                    CustomApplication.tutorialManager.loadTutorialList(self, new TutorialManager.TutorialListCallback() {
                        @Override
                        public void onSuccess() {
                            if (!(CustomApplication.isStarUpdateEnabled() || CustomApplication.isCallEnabled())) {
                                // Same flag check and navigation as goToTopTab. The only
                                // difference is that the Intent is built from the application
                                // context.
                                Intent intent = new Intent(getApplicationContext(), TopTabActivity.class);
                                RegisterActivity.this.startActivity(intent);
                                finish();
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (!(CustomApplication.isStarUpdateEnabled() || CustomApplication.isCallEnabled())) {
                                Intent intent = new Intent(getApplicationContext(), TopTabActivity.class);
                                RegisterActivity.this.startActivity(intent);
                                finish();
                            }
                        }
                    });
                }
                // API実行失敗
                else {
                    // エラーアラート表示
                    ErrorDialogBuilder.createApiErrorDialog(RegisterActivity.this, (dialogInterface, i) -> {
                    }).show();
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<CreateUserLoader.CreateUserResult> loader) {

            }
        });
    }

    /**
     * IDFAでユーザーが存在するかどうかチェック
     */
    private void checkNameAvailability(@NonNull final String idfa) {
        final RegisterActivity self = this;
        // Id 31 keeps this loader apart from the creation loader (16) and the login loader (32),
        // so restarting one does not replace another.
        LoaderManager.getInstance(this).restartLoader(31, null, new LoaderManager.LoaderCallbacks<IdfaExistLoader.IdfaExistResult>() {
            @NonNull
            @Override
            public Loader<IdfaExistLoader.IdfaExistResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new IdfaExistLoader(self, idfa);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<IdfaExistLoader.IdfaExistResult> loader, IdfaExistLoader.IdfaExistResult data) {
                LoaderManager.getInstance(self).destroyLoader(loader.getId());
                if (data.success) {
                    // The ban check comes first: a banned identifier never reaches login or
                    // creation, even if an account exists for it.
                    if (data.banned) {
                        hideLoading();
                        // BANユーザー用のダイアログを表示
                        ErrorDialogBuilder builder = new ErrorDialogBuilder(self,
                                self.getString(R.string.register_top_ban_dialog_title),
                                RegisterActivity.this.getString(R.string.register_top_ban_dialog_message), null);
                        // Closing the ban dialog ends the activity. Through the finish override,
                        // that also clears notifications.
                        builder.setOnDismissListener(dialog -> finish());
                        builder.show();
                    } else if (data.exists) {
                        // The loading dialog stays up here. registerUser hides it once the login
                        // result has been handled.
                        registerUser(idfa);
                    } else {
                        // hideLoading runs before createAccount, and createAccount shows the
                        // dialog again, so the spinner is reset rather than stacked.
                        hideLoading();
                        // The draft is read only at this moment, so whatever the name, gender,
                        // birthday and area widgets hold when the server answers is what gets
                        // sent.
                        createAccount(idfa, registerForm.getNicknameOrDefault(), registerForm.getArea().id, registerForm.getGender(), registerForm.getBirthday());
                    }
                } else {
                    hideLoading();
                    // エラーダイアログを表示
                    ErrorDialogBuilder.createApiErrorDialog(self, (dialog, which) -> {
                    }).show();
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<IdfaExistLoader.IdfaExistResult> loader) {
            }

        });
    }

    /**
     * Logs in the account already tied to this identifier. It stores the returned session, then
     * shows the welcome dialog, which leads to goToTopTab.
     */
    private void registerUser(String idfa) {
        final RegisterActivity self = this;
        LoaderManager.getInstance(this).restartLoader(32, null, new LoaderManager.LoaderCallbacks<LoginWithIdfaLoader.LoginWithIdfaResult>() {
            @NonNull
            @Override
            public Loader<LoginWithIdfaLoader.LoginWithIdfaResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new LoginWithIdfaLoader(self, idfa);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<LoginWithIdfaLoader.LoginWithIdfaResult> loader, LoginWithIdfaLoader.LoginWithIdfaResult data) {
                LoaderManager.getInstance(self).destroyLoader(loader.getId());
                if (data.success) {
                    // Everything after login is wrapped in one task. That way it can run either
                    // right away or after the favorites sync finishes.
                    Runnable task = () -> {
                        // ユーザートークン保存
                        userInfo.saveUserToken(data.userToken);
                        // ログイン日時保存
                        userInfo.saveLoginDate();
                        // 結果に値があればユーザー情報に反映する
                        Integer pointLoginStatus = data.coinNum;
                        // The user's own coinNum is overwritten only when the response
                        // carries a separate value; null keeps the user's value.
                        if (pointLoginStatus != null) {
                            data.user.coinNum = pointLoginStatus;
                        }
                        // ユーザー情報を保存
                        UserSession.saveUser(data.user);
                        // VOIP状態をセット
                        PushNotifier.setVoipPushPermission(data.voipPushPermission, data.voipPushStartHour, data.voipPushEndHour);
                        // その他の情報を保存
                        saveUserPreferences(RegisterActivity.this,
                                data.isPurchased, data.ageVerificationStatus, data.needsAgeVerification, idfa);
                        EventTracker.trackEvent("hmrmhd");
                        hideLoading();
                        // ウェルカムダイアログを表示し、閉じたらトップ画面に遷移
                        new WelcomeDialog().create(RegisterActivity.this, view -> goToTopTab()).show();
                    };
                    // With a user record, the task is handed to the favorites sync as its
                    // completion callback, so the session is saved only after the sync reports
                    // back.
                    if (data.user != null) {
                        // お気に入りユーザのブロック状態を同期
                        FavoriteUserManager.INSTANCE.syncFavoriteUserIdsInBackground(
                                new FavoriteUserDao(CustomApplication.appContext), data.user.favoriteIds, task::run);
                    } else {
                        task.run();
                    }
                } else {
                    hideLoading();
                    // エラーダイアログを表示
                    ErrorDialogBuilder.createApiErrorDialog(RegisterActivity.this, (dialog, which) -> {
                    }).show();
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<LoginWithIdfaLoader.LoginWithIdfaResult> loader) {
            }
        });
    }

    @Override
    public void finish() {
        // Every way this screen closes passes through here, including the ban dialog and both
        // navigations to the top screen, so pending notifications are cleared each time.
        super.finish();
        // 残った通知をすべて消す
        PushNotifier.cancelAllNotifications(CustomApplication.appContext);
    }

    @Override
    protected int getTargetType() {
        // Gives BaseActivity the NOT_DEFINED screen type for this activity.
        return ScreenType.NOT_DEFINED.getValue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 20002 with RESULT_OK is acted on. It passes RESULT_OK back to the
        // caller and closes this screen; every other result is ignored.
        if (requestCode == 20002 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    public void onClickBackBtn(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 起動するアクティビティを振り分ける
        if (redirected) return;

        setContentView(R.layout.activity_register);

        userInfo = new UserSession();

        // Shows the keyboard when the screen opens and resizes the window, so the fields stay
        // visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        initViews();
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true marks every long click as consumed, so no other long-press handling
        // follows.
        return true;
    }

    private void initViews() {
        TextView tv = findViewById(R.id.nameTv);
        // The title is a format string, filled with the in-app app name.
        tv.setText(CustomApplication.appContext.getString(
                R.string.register_top_title, CustomApplication.appContext.getString(R.string.app_name_in_app)));
        setupNameField();
        setupGenderTabs();
        setupAgeField();
        setupAreaField();

        // Next only calls startVerification. The double-tap guard lives there, not in this
        // listener.
        findViewById(R.id.nextButton).setOnClickListener((view) -> onNextClick(view));
    }

    /// views
    private void setupAgeField() {
        TextView textView = findViewById(R.id.ageTextView);
        textView.setOnClickListener(view -> pickBirthDate(textView, view));
        // The label starts from the draft's default birthday text, before the user picks anything.
        textView.setText(registerForm.getBirthdayText());
    }

    private void setupAreaField() {
        TextView textView = findViewById(R.id.areaTextView);
        textView.setOnClickListener(view -> pickArea(textView, view));
        // The label starts from the draft's default area. createAccount reads that area's id, so
        // an area must exist even if the user never opens the picker.
        textView.setText(registerForm.getArea().name);
    }

    private void setupGenderTabs() {
        TabLayout genderTabLayout = findViewById(R.id.genderTabLayout);

        TabLayoutMediator.TabConfigurationStrategy configurationStrategy = RegisterActivity::configureGenderTab;
        // Tabs are added in Gender.values() order and unselected. This keeps tab position i tied
        // to Gender ordinal i, which the listener relies on.
        for (int i = 0; i < Gender.values().length; i++) {
            TabLayout.Tab tab = genderTabLayout.newTab();
            configurationStrategy.onConfigureTab(tab, i);
            genderTabLayout.addTab(tab, false);
        }

        // The draft's gender is selected before the listener is attached. So this first selection
        // does not set the indicator colour or write back to the draft.
        genderTabLayout.selectTab(genderTabLayout.getTabAt(registerForm.getGender().ordinal()));

        TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The bounds check means a tab outside the Gender range changes neither the colour
                // nor the draft.
                if (tab != null && tab.getPosition() >= 0 && tab.getPosition() < Gender.values().length) {
                    Gender gender = Gender.values()[tab.getPosition()];
                    // MALE gets the male colour; every other Gender gets the female colour.
                    genderTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(
                            CustomApplication.appContext,
                            gender == Gender.MALE ?
                                    R.color.register_background_gender_male :
                                    R.color.register_background_gender_female));
                    registerForm.setGender(gender);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        genderTabLayout.addOnTabSelectedListener(onTabSelectedListener);
    }

    private void setupNameField() {
        // events
        findViewById(R.id.randomNameButton).setOnClickListener(view -> fillRandomName(view));

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable is stored as an empty string, so the draft always receives a
                // non-null nickname input.
                registerForm.setNicknameInput(s == null ? "" : s.toString());
            }
        });
        // The draft's nickname is shown only as a hint, not as text. The field therefore starts
        // empty, and the draft gets input only after the user types or picks a random name.
        nameEditText.setHint(registerForm.getNickname());
    }

    /**
     * プログレスダイアログを表示する
     */
    private void showLoading() {
        // Locks the same monitor as startVerification, so showing the dialog cannot overlap a
        // running guard check.
        synchronized (this) {
            ProgressDialogs.showLoadingDialog(this, null, false);
        }
    }

    /**
     * プログレスダイアログを閉じる
     */
    private void hideLoading() {
        synchronized (this) {
            ProgressDialogs.dismissLoadingDialog();
        }
    }

    /**
     * ユーザー依存の情報をSharedPreferencesに保存する（nullの項目は保存しない）
     *
     * @param context                未使用
     * @param isPurchased            決済済みかどうか
     * @param ageVerificationStatus 年齢認証状態
     * @param needsAgeVerification  年齢認証が必要かどうか
     * @param idfa                  最後にサーバーに送信したIDFAの文字列
     */
    public static void saveUserPreferences(Context context, Boolean isPurchased,
                                           Integer ageVerificationStatus, Boolean needsAgeVerification, String idfa) {
        // ユーザー依存の情報を保存
        SharedPreferences.Editor editor = CustomApplication.appContext.getSharedPreferences(
                "postme_pref", Context.MODE_PRIVATE).edit();
        if (isPurchased != null) {
            editor.putBoolean("is_purchased", isPurchased);
        }
        if (ageVerificationStatus != null) {
            editor.putInt("age_verification_status", ageVerificationStatus);
        }
        if (needsAgeVerification != null) {
            editor.putBoolean("needs_age_verification", needsAgeVerification);
        }
        if (idfa != null) {
            editor.putString("PREFERENCES_KEY_LAST_SEND_IDFA", idfa);
        }
        // apply commits the changes to memory at once and writes them to disk in the background.
        // Code that reads these keys right after the call sees the new values.
        editor.apply();
    }
}
