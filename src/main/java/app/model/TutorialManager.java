/*
 * Keeps the user's tutorial list and banner text in memory, mirrors both to a private
 * SharedPreferences file, and runs the screens built on them. Server data arrives through three
 * loaders. The list loader fills the list and banner text, the achieved loader sets an in-memory
 * unread flag, and the reward loader claims a reward and patches the list. Reads fall back to the
 * stored copy while the in-memory values are empty, and the list and banner setters write through
 * to storage. Public entry points return early on a destroyed activity, and only one tracked
 * progress dialog exists at a time.
 */
package app.model;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import kotlin.collections.CollectionsKt;

import com.google.gson.Gson;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;

import app.dialog.ConfirmDialog;
import app.dialog.ErrorDialogBuilder;
import app.dialog.SingleButtonDialog;
import app.dialog.TutorialListDialog;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.loader.TutorialAchievedLoader;
import app.loader.TutorialListLoader;
import app.loader.TutorialRewardLoader;

import app.model2.Achievement;
import app.model2.UserProfile;

import typetoken.TypeToken;

import app.util.ProgressDialogs;

import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * チュートリアルの取得/更新を一元管理するためのクラス
 */
public final class TutorialManager {

    /**
     * Name of the private preferences file used by every load, save and clear below; the two keys
     * hold the list as Gson JSON and the banner text as a plain string.
     */
    private static final String SHARED_PREF_NAME = "pref_tutorial";
    private static final String PREF_KEY_TUTORIAL_LIST = "TUTORIAL_LIST_MASTER_DATA";
    private static final String PREF_KEY_TUTORIAL_BANNER_TEXT = "TUTORIAL_BANNER_TEXT_MASTER_DATA";

    /**
     * In-memory list; empty means not loaded yet, which makes getTutorials fall back to storage.
     * It is cleared and refilled in place, never reassigned.
     */
    private List<Achievement> tutorials = new ArrayList<>();

    /**
     * An empty string marks the banner text as not yet received, so getBannerText reads the stored
     * copy instead.
     */
    private String bannerText = "";

    /**
     * The progress dialog currently on screen, or null; showProgressDialog replaces it and
     * dismissDialog clears it.
     */
    @Nullable
    private Dialog progressDialog;

    /**
     * 未読のチュートリアルがあるかどうか
     * 一度取得したら、それ以降はmemoryで保持する
     */
    private Boolean hasUnreadTutorialsCache = null;

    /**
     * チュートリアルバナーを表示する。
     */
    @Nullable
    public View createBannerView(@NonNull final FragmentActivity activity, @NonNull final ShowListDialogListener onShowTutorialListDialogListener, ViewGroup parent) {
        // No banner when the feature is unavailable (which includes every tutorial already
        // rewarded), or when neither memory nor storage holds banner text.
        if (!isTutorialAvailable()) return null;
        if (getBannerText().length() == 0) return null;

        // Because a parent is given, inflate attaches the layout to it and returns the parent
        // itself, so banner is the parent and the lookups below search inside it.
        final View banner = activity.getLayoutInflater().inflate(R.layout.view_tutorial_banner, parent);

        // The badge reflects hasUnreadTutorials at creation time only; call updateBannerBadge
        // again after the unread state changes.
        updateBannerBadge(banner);

        banner.findViewById(R.id.top_tutorial_banner).setOnClickListener(v -> {
            // The banner is disabled during the click and re-enabled 200 ms later on the main
            // looper, with showTutorialList started in between.
            banner.setEnabled(false);

            // 200ミリ秒後にバナーを再度有効化する
            showTutorialList(activity, onShowTutorialListDialogListener);
            new Handler(Looper.getMainLooper()).postDelayed(() -> banner.setEnabled(true), 200);
        });

        return banner;
    }

    /**
     * Shows the badge only when hasUnreadTutorials is true; a banner layout without the badge view
     * is left unchanged.
     */
    public void updateBannerBadge(View banner) {
        View badge = banner.findViewById(R.id.tutorial_banner_badge);

        if (badge != null) {
            badge.setVisibility(hasUnreadTutorials() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A cached answer takes precedence. checkForUpdates sets it from the server, and opening the
     * list dialog sets it to false. Without a cached answer, the list is scanned for a tutorial
     * that is achieved but not yet rewarded, and that scan result is not cached. In both cases
     * isTutorialAvailable also gates the result, so a cached true still yields false once every
     * tutorial is rewarded.
     */
    public boolean hasUnreadTutorials() {
        boolean hasUnreadTutorials;
        if (hasUnreadTutorialsCache != null) {
            hasUnreadTutorials = hasUnreadTutorialsCache;
        } else {
            // 達成したけど報酬を受け取っていない
            hasUnreadTutorials = false;
            for (Achievement achievement : getTutorials()) {
                if (achievement.isAchieved() && !achievement.isRewarded()) {
                    hasUnreadTutorials = true;
                    break;
                }
            }
        }

        return isTutorialAvailable() && hasUnreadTutorials;
    }

    /**
     * サーバーに設定されたチュートリアルバナーの文言
     */
    @NonNull
    public String getBannerText() {
        // 空ならSharedPreferencesに保存された文言を使う
        String bannerText = (this.bannerText.length() == 0) ? loadBannerTextFromPrefs(): this.bannerText;
        // Storage yields null when the key was never saved; this guarantees the method never
        // returns null.
        if (bannerText == null) {
            bannerText = "";
        }

        return bannerText;
    }

    /**
     * APIから取得したチュートリアル一覧
     * 取得前の場合、キャッシュされたものが取れる
     */
    @NonNull
    public List<Achievement> getTutorials() {
        final List<Achievement> tutorials;
        // Emptiness, not null, decides the fallback, so a server list that was truly empty keeps
        // being re-read from storage. The stored list is copied with toList, while the in-memory
        // branch hands out the live field that setTutorials later clears and refills.
        if (this.tutorials.isEmpty()) {
            final List<Achievement> savedTutorials = loadTutorialsFromPrefs();
            tutorials = CollectionsKt.toList(savedTutorials == null ? CollectionsKt.<Achievement>emptyList() : savedTutorials);
        } else {
            tutorials = this.tutorials;
        }
        return tutorials;
    }

    /**
     * 指定のtutorialTypeのチュートリアルが無ければnullが返る。
     */
    @Nullable
    public Achievement findTutorialByType(
            @NonNull final Achievement.TutorialType tutorialType) {
        // Compares the enum value's numeric id with each tutorial's type and returns the first
        // match in list order.
        for (Achievement tutorial : getTutorials()) {
            if (tutorial.getType() == tutorialType.getTutorialTypeId()) {
                return tutorial;
            }
        }
        return null;
    }

    /**
     * Returns null when nothing has been saved; getBannerText turns that into an empty string.
     */
    private String loadBannerTextFromPrefs() {
        SharedPreferences preference = CustomApplication.appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        final String bannerText = preference.getString(PREF_KEY_TUTORIAL_BANNER_TEXT, null);
        return bannerText;
    }

    /**
     * 保存済みのチュートリアル一覧。無ければnull
     */
    @Nullable
    private List<Achievement> loadTutorialsFromPrefs() {
        SharedPreferences preference = CustomApplication.appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        final String json = preference.getString(PREF_KEY_TUTORIAL_LIST, null);

        List<Achievement> list = null;
        try {
            if (json != null) {
                // The TypeToken subclass supplies the generic List<Achievement> type so Gson
                // builds Achievement elements instead of generic maps.
                list = new Gson().fromJson(json, new TutorialListTypeToken().getType());
            }
        } catch (Exception e) {
            // A parse failure is logged and reported as null, the same as no saved data, so
            // getTutorials then yields an empty list.
            Logger.logException(e);
        }

        return list;
    }

    /**
     * Removes only the stored list. The banner text, the in-memory list and the unread cache stay
     * as they are, so getTutorials keeps returning memory contents while they are non-empty.
     */
    public void clearTutorialCache() {
        CustomApplication.appContext
                .getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_KEY_TUTORIAL_LIST)
                .apply();
    }

    private void saveBannerTextToPrefs(String bannerText) {
        SharedPreferences preference = CustomApplication.appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // apply() updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        preference
                .edit()
                .putString(PREF_KEY_TUTORIAL_BANNER_TEXT, bannerText)
                .apply();
    }

    private void saveTutorialsToPrefs(List<Achievement> tutorials) {
        SharedPreferences preference = CustomApplication.appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        final String json = new Gson().toJson(tutorials);

        preference
                .edit()
                .putString(PREF_KEY_TUTORIAL_LIST, json)
                .apply();
    }

    /**
     * Saves the value read back through getBannerText. An empty server text therefore falls back
     * to, and re-saves, the text already in storage instead of blanking it.
     */
    private void setBannerText(String bannerText){
        this.bannerText = bannerText;
        saveBannerTextToPrefs(getBannerText());
    }

    /**
     * Clears and refills the field, then saves it. Callers pass a fresh copy because getTutorials
     * can return this very list, and clearing it first would then empty the argument too.
     */
    private void setTutorials(List<Achievement> tutorials) {
        this.tutorials.clear();
        this.tutorials.addAll(tutorials);
        saveTutorialsToPrefs(this.tutorials);
    }

    /**
     * Dismisses any earlier progress dialog first so only one is tracked; if the helper returns
     * null, nothing is shown.
     */
    private void showProgressDialog(FragmentActivity activity) {
        dismissDialog();

        progressDialog = ProgressDialogs.createDialog(
                activity,
                CustomApplication.appContext.getString(R.string.progress_dialog_updating_now),
                false
        );

        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Repeat calls are harmless: with no dialog it only resets the field to null.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    /**
     * onShown fires when the list dialog opens. onDismissed fires only after the dialog closes and
     * the follow-up update check succeeds.
     */
    public interface ShowListDialogListener {
        void onShown();
        void onDismissed();
    }

    /**
     * そのユーザーのチュートリアル機能を使用可能か否かを取得する
     * @return 使用できるならtrue。使用できないならfalse。
     */
    public boolean isTutorialAvailable() {
        // Returns false at once when either application-level check in CustomApplication rejects
        // the user. Otherwise the feature stays available while at least one tutorial is
        // unrewarded, so an empty list also means unavailable.
        if (CustomApplication.isInReview() || CustomApplication.isInJapan() == false) return false;

        // 報酬を受け取っていないチュートリアルがあるか
        List<Achievement> tutorials = getTutorials();
        for (Achievement tutorial : tutorials) {
            if (!tutorial.isRewarded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Claims the reward for one tutorial under loader id 91; restartLoader replaces any earlier
     * loader registered under that id. The progress dialog shown here is dismissed in
     * TutorialRewardCallbackImpl.onLoadFinished.
     */
    public void claimTutorialReward(
            @NonNull FragmentActivity activity,
            @NonNull Achievement tutorial,
            @Nullable RewardCallback listener) {
        if (activity.isDestroyed()) {
            return;
        }

        showProgressDialog(activity);

        LoaderManager.getInstance(activity).restartLoader(
            91,
            null,
            new TutorialRewardCallbackImpl(this, activity, tutorial, listener)
        );
    }

    /**
     * Static bridges through which the nested callback classes reach the manager's private
     * members.
     */
    private static void dismissDialogFor(TutorialManager tutorialManager) {
        tutorialManager.dismissDialog();
    }

    private static void setBannerTextFor(TutorialManager tutorialManager, String bannerText) {
        tutorialManager.setBannerText(bannerText);
    }

    private static void setTutorialsFor(TutorialManager tutorialManager, List<Achievement> tutorials) {
        tutorialManager.setTutorials(tutorials);
    }

    /**
     * Setting null here would make hasUnreadTutorials go back to scanning the list.
     */
    private static void setCachedUnreadFor(TutorialManager tutorialManager, Boolean cachedUnread) {
        tutorialManager.hasUnreadTutorialsCache = cachedUnread;
    }

    private static void showErrorDialogFor(
            TutorialManager tutorialManager,
            FragmentActivity activity,
            Integer errorCode,
            Function0<Unit> retryAction) {
        tutorialManager.showErrorDialog(
                activity,
                errorCode,
                retryAction
        );
    }

    private static void showRewardDialogFor(TutorialManager tutorialManager, FragmentActivity activity, Achievement tutorial) {
        tutorialManager.showRewardDialog(activity, tutorial);
    }

    /**
     * Adapts a Kotlin retry function to a dialog button; the dialog and the button index are
     * ignored.
     */
    private static final class RetryClickListener implements DialogInterface.OnClickListener {
        final Function0<Unit> retryAction;

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            retryAction.invoke();
        }

        RetryClickListener(Function0<Unit> retryAction) {
            this.retryAction = retryAction;
        }
    }

    public interface TutorialListCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Captures List<? extends Achievement> as a runtime Type for Gson's fromJson.
     */
    private static final class TutorialListTypeToken extends TypeToken<List<? extends Achievement>> {
        TutorialListTypeToken() {}
    }

    /**
     * Base for check callbacks that only care about success; failures are ignored.
     */
    public abstract static class EmptyTutorialCheckCallback implements TutorialCheckCallback {
        @Override
        public void onFailure() {}
    }

    /**
     * Handles the reward loader's result. On success it marks the tutorial rewarded, saves the
     * list, updates the cached user's points, broadcasts the count and shows the reward. On
     * failure it repairs local state for codes 409 and 400 and shows an error dialog whose retry
     * re-runs the claim.
     */
    public static final class TutorialRewardCallbackImpl implements LoaderManager.LoaderCallbacks<TutorialRewardLoader.TutorialRewardResult> {
        final TutorialManager manager;

        final FragmentActivity activity;

        final Achievement tutorial;

        final RewardCallback callback;

        @NonNull
        @Override
        public Loader<TutorialRewardLoader.TutorialRewardResult> onCreateLoader(int id, Bundle args) {
            // The loader is built from the tutorial's id alone; the id and Bundle arguments are
            // not used.
            return new TutorialRewardLoader(activity, tutorial.getId());
        }

        @Override
        public void onLoadFinished(Loader<TutorialRewardLoader.TutorialRewardResult> loader,
                                   TutorialRewardLoader.TutorialRewardResult result) {
            // Once the activity is destroyed nothing else runs, so the progress dialog is not
            // dismissed and the callback is not called.
            if (activity.isDestroyed()) {
                return;
            }

            // Destroys the loader after its first result so it is not kept around to redeliver
            // this result.
            LoaderManager.getInstance(activity).destroyLoader(loader.getId());

            dismissDialogFor(manager);

            if (result != null && result.getSuccess()) {
                // tutorial is changed in place, then the list is re-saved from a copy of
                // getTutorials. Storage reflects the change when tutorial is an element of that
                // list.
                tutorial.setRewarded(true);
                setTutorialsFor(manager, new ArrayList<>(manager.getTutorials()));

                UserProfile userProfile = UserSession.cachedUser();

                if (userProfile != null) {
                    // A negative count leaves the cached user's points unchanged, yet the user is
                    // still saved and the broadcast below still carries the raw value.
                    if (result.getPointNum() >= 0) {
                        userProfile.pointNum = result.getPointNum();
                    }

                    UserSession.saveUser(userProfile);
                }

                // スター数の更新を通知
                Intent intent = new Intent("star_update");
                intent.putExtra("star_num", result.getPointNum());
                activity.sendBroadcast(intent);

                // Shows a titled dialog or a toast, depending on whether the tutorial has reward
                // dialog texts.
                showRewardDialogFor(manager, activity, tutorial);

                if (callback != null) {
                    callback.onSuccess();
                }

                return;
            }

            // Code 409 means the server already granted the reward, so local state is set to match
            // before the error dialog.
            if (result != null && result.getResultCode() == 409) {
                // すでに受領済みの場合、状態を「受領済み」に変更
                tutorial.setRewarded(true);
                setTutorialsFor(manager, new ArrayList<>(manager.getTutorials()));

            } else if (result != null && result.getResultCode() == 400) {
                // チュートリアルが見つからない or 未達成の場合、進捗から達成状態を更新
                tutorial.setAchieved(tutorial.getProgress() >= tutorial.getGoalNum());
                setTutorialsFor(manager, new ArrayList<>(manager.getTutorials()));
            }

            // Every non-success path reaches this point. A null result passes a null code, which
            // showErrorDialog treats as a network error with a retry button.
            showErrorDialogFor(
                    manager,
                    activity,
                    (result != null) ? result.getResultCode() : null,
                    new ReloadAction(this)
            );

            if (callback != null) {
                callback.onFailure();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<TutorialRewardLoader.TutorialRewardResult> loader) {}

        public TutorialRewardCallbackImpl(TutorialManager manager, FragmentActivity activity, Achievement tutorial, RewardCallback callback) {
            this.manager = manager;
            this.activity = activity;
            this.tutorial = tutorial;
            this.callback = callback;
        }

        /**
         * Retry action for the error dialog. It re-runs claimTutorialReward with the same
         * activity, tutorial and callback, which shows a new progress dialog and restarts loader
         * 91.
         */
        static final class ReloadAction extends Lambda<Unit> implements Function0<Unit> {
            final TutorialRewardCallbackImpl impl;

            @Override
            public Unit invoke() {
                this.reloadTutorial();
                return Unit.INSTANCE;
            }

            public final void reloadTutorial() {
                impl.manager.claimTutorialReward(impl.activity, impl.tutorial, impl.callback);
            }

            ReloadAction(TutorialRewardCallbackImpl impl) {
                // Passes arity zero to the Kotlin Lambda base, matching Function0.
                super(0);

                this.impl = impl;
            }
        }
    }

    /**
     * Completes showTutorialList. On success it swaps the progress dialog for the list dialog,
     * clears the unread flag and calls onShown. On failure it offers a retry that repeats the
     * whole showTutorialList flow.
     */
    public static final class ShowListCallback implements TutorialListCallback {
        final TutorialManager manager;

        final FragmentActivity activity;

        final ShowListDialogListener listener;

        @Override
        public void onSuccess() {
            if (activity.isDestroyed()) {
                return;
            }

            dismissDialogFor(manager);

            // The dialog gets the list that loadTutorialList has just stored.
            TutorialListDialog dialog = new TutorialListDialog(activity, manager.getTutorials());

            dialog.setOnDismissListener(new DialogDismissListener(this));

            dialog.show();

            // Forcing the cache to false hides the badge on the next updateBannerBadge until
            // checkForUpdates sets it again.
            setCachedUnreadFor(manager, Boolean.FALSE);

            listener.onShown();
        }

        @Override
        public void onFailure() {
            if (activity.isDestroyed()) {
                return;
            }

            dismissDialogFor(manager);

            // A network-error prompt whose retry restarts showTutorialList; cancel does nothing
            // further, so onShown and onDismissed are never called on this path.
            new ConfirmDialog(
                    activity,
                    CustomApplication.appContext.getString(R.string.dialog_common_title_err),
                    CustomApplication.appContext.getString(R.string.dialog_common_message_network_err),
                    CustomApplication.appContext.getString(R.string.button_common_retry),
                    CustomApplication.appContext.getString(R.string.button_common_cancel),
                    new RetryDialogListener(this),
                    null
            )
            .show();
        }

        public ShowListCallback(TutorialManager manager, FragmentActivity activity, ShowListDialogListener listener) {
            this.manager = manager;
            this.activity = activity;
            this.listener = listener;
        }

        /**
         * When the list dialog closes, a fresh achieved check runs. The listener gets onDismissed
         * only if that check succeeds, so a failed check or an unavailable feature never triggers
         * it.
         */
        static final class DialogDismissListener implements DialogInterface.OnDismissListener {
            final ShowListCallback owner;

            @Override
            public final void onDismiss(DialogInterface dialog) {
                if (owner.activity.isDestroyed()) {
                    return;
                }

                owner.manager.checkForUpdates(
                        owner.activity,
                        new ShowListDismissCallback(this)
                );
            }

            DialogDismissListener(ShowListCallback owner) {
                this.owner = owner;
            }

            public static final class ShowListDismissCallback extends EmptyTutorialCheckCallback {
                final DialogDismissListener owner;

                @Override
                public void onSuccess() {
                    owner.owner.listener.onDismissed();
                }

                ShowListDismissCallback(DialogDismissListener owner) {
                    super();

                    this.owner = owner;
                }
            }
        }

        static final class RetryDialogListener implements DialogInterface.OnClickListener {
            final ShowListCallback owner;

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                owner.manager.showTutorialList(owner.activity, owner.listener);
            }

            RetryDialogListener(ShowListCallback owner) {
                this.owner = owner;
            }
        }
    }

    public interface RewardCallback {
        void onSuccess();
        void onFailure();
    }

    public interface TutorialCheckCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Asks the server whether any tutorial is achieved and stores the answer as the unread cache;
     * unlike the other flows it shows no progress dialog. When the feature is unavailable it fails
     * at once without a request. A destroyed activity returns without calling the listener.
     */
    public void checkForUpdates(
            @NonNull FragmentActivity activity,
            @NonNull TutorialCheckCallback listener
    ) {
        if (activity.isDestroyed()) {
            return;
        }

        // チュートリアルが使用できない場合は更新しない
        if (!isTutorialAvailable()) {
            listener.onFailure();
            return;
        }

        // Loader id 147 keeps this check separate from the list (90) and reward (91) loaders, so
        // they do not replace one another.
        LoaderManager.getInstance(activity).restartLoader(
                147,
                null,
                new LoaderManager.LoaderCallbacks<TutorialAchievedLoader.TutorialAchievedResult>(){
                    @NonNull
                    @Override
                    public Loader<TutorialAchievedLoader.TutorialAchievedResult> onCreateLoader(
                            int id,
                            Bundle args
                    ) {
                        return new TutorialAchievedLoader(activity);
                    }

                    @Override
                    public void onLoadFinished(
                            Loader<TutorialAchievedLoader.TutorialAchievedResult> loader,
                            TutorialAchievedLoader.TutorialAchievedResult result
                    ) {
                        if (activity.isDestroyed()) {
                            return;
                        }

                        LoaderManager.getInstance(activity).destroyLoader(loader.getId());

                        // A failed or null result leaves the unread cache as it was.
                        if (result != null && result.getSuccess()) {
                            setCachedUnreadFor(TutorialManager.this, result.getHasAchievedTutorial());
                            listener.onSuccess();
                        } else {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onLoaderReset(
                            @NonNull Loader<TutorialAchievedLoader.TutorialAchievedResult> loader
                    ) {}
                }
        );
    }

    /**
     * Fetches the list and banner text under loader id 90 and writes both through to storage
     * before calling onSuccess; on failure nothing local changes.
     */
    public void loadTutorialList(
            @NonNull FragmentActivity activity,
            @Nullable TutorialListCallback callback
    ) {
        if (activity.isDestroyed()) {
            return;
        }

        LoaderManager.getInstance(activity).restartLoader(
                90,
                null,
                new LoaderManager.LoaderCallbacks<TutorialListLoader.TutorialListResult>() {
                    @NonNull
                    @Override
                    public Loader<TutorialListLoader.TutorialListResult> onCreateLoader(
                            int id,
                            Bundle args
                    ) {
                        return new TutorialListLoader(activity);
                    }

                    @Override
                    public void onLoadFinished(
                            Loader<TutorialListLoader.TutorialListResult> loader,
                            TutorialListLoader.TutorialListResult result
                    ) {
                        if (activity.isDestroyed()) {
                            return;
                        }

                        LoaderManager.getInstance(activity).destroyLoader(loader.getId());

                        if (result != null && result.getSuccess()) {
                            // toList copies the server list, and setTutorials copies it again into
                            // the field and saves it.
                            setTutorialsFor(TutorialManager.this, CollectionsKt.toList(result.getTutorials()));
                            // Goes through setBannerText, so an empty server text keeps the
                            // previously stored banner text.
                            setBannerTextFor(TutorialManager.this, result.getBannerText());

                            if (callback != null) {
                                callback.onSuccess();
                            }

                            return;
                        }

                        if (callback != null) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<TutorialListLoader.TutorialListResult> loader) {}
                }
        );
    }

    /**
     * Picks the message and retry option by code. Code 400 shows the not-found text and 409 the
     * already-rewarded text, both without retry. Any other code, or null, shows the network error
     * with a retry button wired to retryAction.
     */
    private void showErrorDialog(FragmentActivity activity, Integer errorCode, Function0<Unit> retryAction) {
        String commonErrorTitle = CustomApplication.appContext.getString(R.string.dialog_common_title_err);

        Pair<String, Boolean> errorArgs =
            (errorCode == null || errorCode != 400) ? ((errorCode == null || errorCode != 409) ? TuplesKt.to(
                    CustomApplication.appContext.getString(R.string.dialog_common_message_network_err), true
            ): TuplesKt.to(
                    CustomApplication.appContext.getString(R.string.tutorial_error_rewarded_already_body),
                    false
            )) : TuplesKt.to(
                    CustomApplication.appContext.getString(R.string.tutorial_error_rewarded_tutorial_not_found),
                    false
            );
        String commonErrorMessage = errorArgs.getFirst();

        boolean showRetryButton = errorArgs.getSecond();

        (showRetryButton ? new ConfirmDialog(
                activity,
                commonErrorTitle,
                commonErrorMessage,
                CustomApplication.appContext.getString(R.string.button_common_retry),
                CustomApplication.appContext.getString(R.string.button_common_cancel),
                new RetryClickListener(retryAction),
                null
        ) : new ErrorDialogBuilder(
                activity,
                commonErrorTitle,
                commonErrorMessage,
                null
        ))
                .show();
    }

    /**
     * The titled dialog is used only when both title and text are non-empty; otherwise a short
     * toast appears. Both format the reward count into their string.
     */
    private void showRewardDialog(FragmentActivity activity, Achievement tutorial) {
        if (!tutorial.getRewardDialogTitle().isEmpty() && !tutorial.getRewardDialogText().isEmpty()) {
            String btnTitle = CustomApplication.appContext.getString(
                    R.string.tutorial_rewarded_btn_title,
                    tutorial.getRewardNum()
            );

            new SingleButtonDialog(
                    activity,
                    tutorial.getRewardDialogTitle(),
                    null,
                    tutorial.getRewardDialogText(),
                    btnTitle,
                    null
            ).show();
        } else {
            Toast toast = Toast.makeText(
                    activity,
                    CustomApplication.appContext.getString(
                            R.string.tutorial_rewarded_toast,
                            tutorial.getRewardNum()
                    ),
                    Toast.LENGTH_SHORT
            );

            toast.show();
        }
    }

    /**
     * Shows the progress dialog, reloads the list from the server, then lets ShowListCallback open
     * the list dialog or the retry prompt.
     */
    public void showTutorialList(
            @NonNull FragmentActivity activity,
            @NonNull ShowListDialogListener onShowTutorialListDialogListener
    ) {
        if (activity.isDestroyed()) {
            return;
        }

        showProgressDialog(activity);

        loadTutorialList(activity, new ShowListCallback(this, activity, onShowTutorialListDialogListener));
    }
}
