/*
 * Runs the daily login bonus flow for a TopTabActivity through a banner, two server loaders, a
 * bonus dialog and an optional rewarded video. A banner tap reaches loadDailyBonus, whose loader
 * (id 45) checks whether a bonus can be claimed; a claimable 200 records the bonus table and
 * starts loadLoginBonus (loader id 11), which claims it, stores the receive time, updates the
 * cached user's points and opens DailyBonusDialog directly or, when ad is true, from the rewarded
 * video's listener. These callbacks share bonusAmounts, bonusIndex, progressDialog, loginDialog
 * and rewardGranted, and hasReceivedToday reads the receive time kept in "postme_pref".
 */
package app.model;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loader.CallLoginBonusLoader;
import app.loader.CanCallLoginBonusLoader;

import app.model2.UserProfile;

import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialogBuilder;
import app.dialog.DailyBonusDialog;
import app.dialog.ErrorDialogBuilder;

import java.util.Date;

import jp.garlero.R;
import jp.garlero.ui.activity.TopTabActivity;
import jp.garlero.util.app.AdMediationPrefs;

import app.util.ProgressDialogs;

import net.nend.android.NendAdRewardItem;
import net.nend.android.NendAdRewardedListener;
import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdUserFeature;
import net.nend.android.NendAdVideo;

import app.util2.DateUtils;
import app.util2.ViewUtil;

import app.model.gender.Gender;

public class LoginBonusController {
    /**
     * Bonus amount for each day slot, copied from either loader's result and indexed 1-based
     * through bonusIndex by getCurrentBonusAmount; null until a load succeeds.
     */
    public int[] bonusAmounts;
    /**
     * 1-based position in bonusAmounts; its initial 0 makes getCurrentBonusAmount return 0 without
     * reading the array.
     */
    private int bonusIndex;
    private int consecutiveDays;
    /**
     * Null until setListener is called; every visibility change checks it before notifying.
     */
    private OnVisibilityListener listener;

    private TopTabActivity activity;
    private View bannerView;
    private View dailyBonusBanner;
    /**
     * The one spinner this class tracks; replaced by showProgressDialog and refreshLoginBonus, and
     * dismissed by the loader and rewarded-ad callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * The most recently shown DailyBonusDialog; each showLoginDialog call replaces it, and
     * callbacks dismiss it before showing results.
     */
    private DailyBonusDialog loginDialog;
    private RewardedAdController adController;
    /**
     * Set true when the rewarded video completes or fails to load; cleared by hideBanner and
     * refreshLoginBonus(true).
     */
    private boolean rewardGranted;
    private TextView starNumText;


    /**
     * activity must be assigned before setupBanner, which inflates the banner through it; the ad
     * controller reads the reward mediation provider once, here.
     */
    public LoginBonusController(TopTabActivity activity) {
        this.activity    = activity;
        this.adController = new RewardedAdController();
        setupBanner();
    }

    /**
     * Returns true unconditionally, so loadDailyBonus's reward-entry check passes whatever
     * rewardGranted holds.
     */
    public boolean canReceiveReward(){
        return true;
    }


    /**
     * A missing record counts as not received; otherwise DateUtils decides whether the stored time
     * is still inside the current day's cutoff.
     */
    private boolean hasReceivedToday() {
        Date last = getLastReceiveDate();
        if (last == null) return false;
        return DateUtils.isWithinDayCutoff(last);
    }

    /* Persist the receive timestamp; the current time is used when it differs from now by more than an hour */
    private void saveReceiveDate(Long dateMillis) {
        SharedPreferences sp = activity.getSharedPreferences("postme_pref", 0);
        SharedPreferences.Editor editor = sp.edit();
        // Math.abs covers server times ahead of or behind the device. For example, a server time
        // of 10:00 with the clock at 10:30 differs by 30 minutes and is stored; 08:00 differs by
        // 2.5 hours, so 10:30 is stored. Callers pass a non-null value, because unboxing null
        // would throw.
        long diff = Math.abs(new Date().getTime() - dateMillis);
        long timestamp = diff > 3600_000L
                ? new Date().getTime()
                : dateMillis;
        // Same key getLastReceiveDate reads, so the next hasReceivedToday sees this value.
        editor.putLong("last_daily_bonus_receive_date", timestamp);
        editor.apply();
    }

    /* Show or hide the bonus banner and update its views */
    private void setBannerVisible(boolean visible) {
        // The listener hears every change, then the banner text is filled from the current bonus
        // when shown or cleared when hidden, before the parent list view is invalidated.
        dailyBonusBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (null!=listener) {
            listener.onVisibilityChanged(visible);
        }
        if (visible) {
            updateBannerViews();
        } else {
            starNumText.setText("");
        }
        ViewUtil.invalidateParentListView(dailyBonusBanner);
    }

    private void openLoginDialog(boolean cancelable, boolean ad) {
        showLoginDialog(cancelable, ad);
    }

    /* Show progress spinner with localized message */
    private void showProgressDialog() {
        // Dismisses any spinner still showing, so only one is on screen and the field always
        // points at the visible one.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = ProgressDialogs.createDialog(
                activity,
                activity.getString(R.string.progress_dialog_download_now),
                false
        );
        progressDialog.show();
    }

    /* Display a dialog indicating bonus results or no bonus */
    private void showBonusResult(int amount) {
        String message;
        String okText     = activity.getString(R.string.top_receive_login_bonus_button);
        // A positive amount gets the amount message and the receive button; zero or a negative
        // amount gets the no-bonus message with a plain OK button.
        if (amount > 0) {
            message = activity.getString(R.string.top_receive_login_bonus, amount);
        } else {
            message = activity.getString(R.string.top_receive_login_bonus_none);
            okText  = activity.getString(R.string.button_common_ok);
        }
        new ConfirmDialogBuilder(
                activity,
                "",
                message,
                okText,
                null
        ).show();
    }


    /* Inflate the daily bonus banner and attach click listener */
    private void setupBanner() {
        // Inflated without a parent; getBannerView hands this root to the caller to place.
        bannerView = activity.getLayoutInflater()
                .inflate(R.layout.activity_top_daily_bonus_banner, null);
        dailyBonusBanner = bannerView.findViewById(R.id.top_daily_bonus_banner);
        starNumText   = bannerView.findViewById(R.id.login_bonus_banner_num);
        // The banner starts hidden until setBannerVisible(true) is called.
        dailyBonusBanner.setVisibility(View.GONE);
        if (null!=listener) {
            listener.onVisibilityChanged(false);
        }
        // A tap passes cancelable true, so network errors during the check raise dialogs.
        dailyBonusBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBannerClicked(true);
            }
        });
    }

    /* Read stored timestamp; return null if never recorded */
    private Date getLastReceiveDate() {
        SharedPreferences sp = activity.getSharedPreferences("postme_pref", 0);
        // 0 is both the default for a missing key and the marker for never recorded.
        Long millis = sp.getLong("last_daily_bonus_receive_date", 0L);
        return (millis == 0L) ? null : new Date(millis);
    }

    /* Refresh banner texts and badge visibility */
    private void updateBannerViews() {
        // Looks the text view up again on each refresh before writing the star count.
        starNumText   = bannerView.findViewById(R.id.login_bonus_banner_num);
        starNumText.setText(
                activity.getString(R.string.top_login_bonus_login_banner_star, getCurrentBonusAmount()));
        View badge = bannerView.findViewById(R.id.login_bonus_badge);
        // The badge appears only when the current slot's amount is positive.
        int visible = getCurrentBonusAmount() > 0 ? View.VISIBLE : View.GONE;
        badge.setVisibility(visible);
    }

    /* Start the login-bonus loader; on success request ad or update UI */
    private void loadLoginBonus(boolean cancelable, boolean ad) {
        // The spinner goes up before the loader starts; every branch of onLoadFinished dismisses
        // it except the ad path, where the ad listener does.
        showProgressDialog();

        // restartLoader with id 11 discards any earlier loader of that id, so a repeat call always
        // starts a fresh claim request.
        LoaderManager.getInstance(activity).restartLoader(
                11,
                null,
                new LoaderManager.LoaderCallbacks<CallLoginBonusLoader.CallLoginBonusResult>() {
                    private CallLoginBonusLoader loader;

                    // Ignores the dialog arguments and repeats the claim with the original
                    // cancelable and ad flags.
                    private void retryLoad(boolean cancelable, boolean ad, DialogInterface dialog, int which) {
                        loadLoginBonus(cancelable, ad);
                    }

                    @Override // androidx.loader.app.LoaderManager.LoaderCallbacks
                    public void onLoadFinished(
                            Loader<CallLoginBonusLoader.CallLoginBonusResult> loader,
                            CallLoginBonusLoader.CallLoginBonusResult result) {

                        // Destroying the loader first keeps LoaderManager from redelivering this
                        // result to later callbacks for id 11.
                        LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                        // Transport failure: the spinner is dismissed, and the error dialog
                        // appears only when cancelable is true.
                        if (!result.success) {
                            progressDialog.dismiss();
                            if (cancelable) {
                                ErrorDialogBuilder.createNetworkErrorDialog(
                                        activity,
                                        null
                                ).show();
                            }
                            return;
                        }
                        if (result.resultCode != 200) {
                            progressDialog.dismiss();
                            switch (result.resultCode) {
                                // 403 only records the receive time, from the server when given or
                                // the device clock otherwise; no dialog is shown and the banner is
                                // left as it is.
                                case 403:
                                    Long lastReceiveDate = result.lastLoginDate;
                                    if (lastReceiveDate != null) {
                                        saveReceiveDate(lastReceiveDate);
                                    } else {
                                        saveReceiveDate(new Date().getTime());
                                    }
                                    break;
                                // 409 records the receive time, closes any open bonus dialog,
                                // reports addedPointNum and hides the banner.
                                case 409:
                                    Long lastLoginDate = result.lastLoginDate;
                                    if (lastLoginDate != null) {
                                        saveReceiveDate(lastLoginDate);
                                    } else {
                                        saveReceiveDate(new Date().getTime());
                                    }
                                    if (null != LoginBonusController.this.loginDialog) {
                                        LoginBonusController.this.loginDialog.dismiss();
                                    }
                                    showBonusResult(result.addedPointNum);
                                    setBannerVisible(false);
                                    break;
                                // Any other code offers a retry only when cancelable is true;
                                // otherwise the failure passes silently.
                                default:
                                    if (cancelable) {
                                        new ConfirmDialog(activity,
                                                activity.getString(R.string.dialog_common_title_network_err),
                                                activity.getString(R.string.dialog_common_message_network_err),
                                                activity.getString(R.string.button_common_retry),
                                                activity.getString(R.string.button_common_cancel),
                                                (d, w) -> retryLoad(cancelable, ad, d, w),
                                                null)
                                                .setCancelable(false).show();
                                    }
                                    break;
                            }
                            return;
                        }
                        // The cached user is read before applyUserStatus overwrites its point
                        // count.
                        UserProfile user = UserSession.getCachedUser();


                        // Overwrites the table and index that loadDailyBonus stored, so the dialog
                        // and banner reflect the claim result.
                        bonusAmounts = result.loginBonusNums;
                        bonusIndex   = result.loginBonusCount;
                        consecutiveDays       = result.loginCount;

                        // Track login and save date
                        EventTracker.trackEventByCode(result.loginCount);
                        // Storing the receive time here makes hasReceivedToday true for later
                        // banner checks.
                        Long lastLoginDate = result.lastLoginDate;
                        if (lastLoginDate != null) {
                            saveReceiveDate(lastLoginDate);
                        } else {
                            saveReceiveDate(new Date().getTime());
                        }

                        // With ad set, the spinner stays up until the rewarded-ad listener
                        // dismisses it and opens the dialog; otherwise the dialog opens at once as
                        // non-cancelable.
                        if (ad) {
                            adController.loadRewardedAd();
                        }else{
                            progressDialog.dismiss();
                            openLoginDialog(false, true);
                        }

                        applyUserStatus(result,user);
                        activity.refreshFragments();
                        // The banner is hidden once the bonus is claimed, whichever way the dialog
                        // is reached.
                        setBannerVisible(false);
                    }

                    @Override // androidx.loader.app.LoaderManager.LoaderCallbacks
                    public Loader<CallLoginBonusLoader.CallLoginBonusResult> onCreateLoader(
                            int id, Bundle args) {
                        // The application context is used so the loader does not hold the
                        // activity.
                        return this.loader =
                                new CallLoginBonusLoader(activity.getApplicationContext());
                    }

                    @Override
                    public void onLoaderReset(
                            Loader<CallLoginBonusLoader.CallLoginBonusResult> loader) {

                    }
                }
        );
    }

    /* Ask server whether login-bonus can be pulled again; handle success or errors */
    private synchronized void loadDailyBonus(boolean cancelable) {
        // Synchronized on this controller; unlike loadLoginBonus it shows no spinner and only
        // checks whether a bonus can be claimed.
        LoaderManager.getInstance(activity).restartLoader(
                45,
                null,
                new LoaderManager.LoaderCallbacks<CanCallLoginBonusLoader.CanCallLoginBonusResult>() {
                    private CanCallLoginBonusLoader loader;

                    private void retryLoad(DialogInterface dialog, int which) {
                        loadDailyBonus(true);
                    }

                    @Override // androidx.loader.app.LoaderManager.LoaderCallbacks
                    public void onLoadFinished(
                            Loader<CanCallLoginBonusLoader.CanCallLoginBonusResult> loader,
                            CanCallLoginBonusLoader.CanCallLoginBonusResult result) {
                        LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                        // Transport failure shows the network error only when cancelable is true.
                        if (!result.success) {
                            if (cancelable) {
                                ErrorDialogBuilder.createNetworkErrorDialog(
                                        activity,
                                        null
                                ).show();
                            }
                            return;
                        }
                        switch (result.resultCode) {
                            case 200:
                                // Either flag sends the flow into the claim path; the bonus table
                                // is stored first so the dialog and banner can read the current
                                // slot.
                                if (result.canCallLoginBonus
                                        || result.addedPointNum < 0) {
                                    bonusAmounts = result.loginBonusNums;
                                    bonusIndex   = result.loginBonusCount;

                                    // Determine whether the reward entry is allowed
                                    boolean allowRewardEntry = canReceiveReward() || rewardGranted;
                                    // The claim goes through reloadLoginBonus with cancelable
                                    // false, so claim errors show no dialogs, and ad false, so the
                                    // bonus dialog opens without a video.
                                    if (allowRewardEntry) {
                                        // Trigger the full ad-loading flow
                                        reloadLoginBonus(false, false);
                                    } else {
                                        // Otherwise, just show the banner and open the dialog
                                        updateBannerViews();
                                        setBannerVisible(true);
                                        openLoginDialog(false, false);
                                    }

                                } else {
                                    // Not claimable: the current time is recorded as the receive
                                    // time, any bonus dialog is closed, the banner is hidden, and
                                    // addedPointNum is reported.
                                    saveReceiveDate(new Date().getTime());
                                    if (null != loginDialog) {
                                        loginDialog.dismiss();
                                    }
                                    setBannerVisible(false);
                                    showBonusResult(result.addedPointNum);
                                }
                                break;
                            // 2002 only stamps the current time as the receive time, with no
                            // dialog and no change to the banner.
                            case 2002:
                                saveReceiveDate(new Date().getTime());
                                break;
                            // Any other code offers a retry that always runs again with cancelable
                            // true.
                            default:
                                if (cancelable) {
                                    new ConfirmDialog(activity,
                                            activity.getString(R.string.dialog_common_title_network_err),
                                            activity.getString(R.string.dialog_common_message_network_err),
                                            activity.getString(R.string.button_common_retry),
                                            activity.getString(R.string.button_common_cancel),
                                            (d, w) -> retryLoad(d, w),
                                            null)
                                            .setCancelable(false).show();
                                }
                                break;
                        }
                    }

                    @Override // androidx.loader.app.LoaderManager.LoaderCallbacks
                    public Loader<CanCallLoginBonusLoader.CanCallLoginBonusResult> onCreateLoader(
                            int id, Bundle args) {
                        // The application context keeps the loader free of the activity.
                        this.loader = new CanCallLoginBonusLoader(activity.getApplicationContext());
                        return this.loader;
                    }

                    @Override
                    public void onLoaderReset(
                            Loader<CanCallLoginBonusLoader.CanCallLoginBonusResult> loader) {

                    }
                });
    }

    /* Reload the login bonus */
    private void reloadLoginBonus(boolean cancelable,boolean ad) {
        // Forwards both flags unchanged to loadLoginBonus.
        loadLoginBonus(cancelable,ad);
    }

    /** Determines whether the login bonus banner is currently visible **/
    public boolean isBannerVisible() {
        // False when the banner has not been set up.
        return dailyBonusBanner != null
                && dailyBonusBanner.getVisibility() == View.VISIBLE;
    }

    /** Returns true if the reward was granted **/
    public boolean isRewardGranted() {
        return rewardGranted;
    }

    /**
     * The checks run in order and the first match returns false: received today, spinner showing,
     * bonus dialog showing; only then does the banner's own visibility decide.
     */
    public boolean shouldShowBanner() {
        // If the user already received today, don’t show
        if (hasReceivedToday()) {
            return false;
        }
        // If a progress dialog is showing, don’t show banner yet
        if (progressDialog != null && progressDialog.isShowing()) {
            return false;
        }
        // If the login bonus dialog is open, hide banner to avoid overlap
        if (null!=loginDialog && loginDialog.isShowing()) {
            return false;
        }
        // Otherwise show it only if it is not visible yet
        return dailyBonusBanner.getVisibility() != View.VISIBLE;
    }

    /**
     * Reloads the bonus state and banner, or resets if skipAdRefresh.
     */
    public void refreshLoginBonus(boolean skipAdRefresh) {
        // True resets local state without any server call; false starts a claim with cancelable
        // errors and the rewarded-ad path.
        if (skipAdRefresh) {
            // Reset local state and hide any banner
            rewardGranted = false;
            setBannerVisible(false);
        } else {
            // Show spinner and load
            progressDialog = ProgressDialogs.createDialog(
                    activity,
                    activity.getString(R.string.progress_dialog_download_now),
                    false
            );
            progressDialog.show();
            // loadLoginBonus calls showProgressDialog, which dismisses the spinner shown just
            // above and shows a new one.
            loadLoginBonus(true, true);
        }
    }

    /* Release rewarded-ad resources */
    public void releaseAds() {
        // Releases the video only if the controller has created one.
        adController.releaseAd();
    }

    /* Register or clear the visibility listener */
    public void setListener(OnVisibilityListener l) {
        this.listener = l;
    }

    /* Show the daily-bonus dialog UI */
    public void showLoginDialog(boolean cancelable,boolean ad) {
        // Each call builds a new dialog and overwrites loginDialog; an earlier dialog is not
        // dismissed here.
        loginDialog = new DailyBonusDialog(activity,this);
        // A ColorDrawable of 0 is fully transparent, so only the dialog's own layout is visible.
        loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        loginDialog.setCancelable(cancelable);
        loginDialog.show();
        // bindDays runs after show, once the dialog is on screen.
        loginDialog.bindDays();
    }

    /** Applies the updated point count to the cached user **/
    public void applyUserStatus(CallLoginBonusLoader.CallLoginBonusResult result,UserProfile user) {
        // A null user skips the update, and this method's refresh is skipped with it.
        if (user != null) {
            user.pointNum = result.updatedPointNum;
            UserSession.saveUser(user);
            activity.refreshFragments();
        }
    }

    /* Called when user taps banner: either claim again or hide banner */
    public void onBannerClicked(boolean cancelable) {
        // A tap after today's receipt only hides the banner; otherwise it starts the server check.
        if(!hasReceivedToday()) {
            loadDailyBonus(cancelable);
        }else {
            setBannerVisible(false);
        }
    }

    /* Hide banner and reset reward flag */
    public void hideBanner() {
        // Hides the banner first, then clears the reward flag for the next cycle.
        setBannerVisible(false);
        rewardGranted = false;
    }

    /* Return current banner view object */
    public View getBannerView() {
        return bannerView;
    }

    public int getBonusIndex() {
        return bonusIndex;
    }

    public int getCurrentBonusAmount() {
        // bonusIndex is 1-based: with bonusAmounts {10, 20, 30, 50} and bonusIndex 3 this returns
        // 30, while 0 or 5 returns 0.
        if (bonusIndex - 1 >= 0 && bonusIndex - 1 < bonusAmounts.length) {
            return bonusAmounts[bonusIndex - 1];
        }
        return 0;
    }

    /**
     * Told whenever setBannerVisible or setupBanner sets the banner's visibility.
     */
    public interface OnVisibilityListener {
        void onVisibilityChanged(boolean isVisible);
    }

    /**
     * Manages creation, loading, and display of the rewarded ad.
     */
    public class RewardedAdController {
        /**
         * Captured when the controller is created; a later change in AdMediationPrefs is not seen.
         */
        private AdMediationPrefs.AdMediationStatus provider = AdMediationPrefs.instance.getRewardMediation();
        private NendAdRewardedVideo rewardedVideo;

        public void loadRewardedAd() {
            // Only the NEND provider loads a video; for any other provider this call does nothing.
            if (provider == AdMediationPrefs.AdMediationStatus.NEND) {
                // The video object is created once; later calls reuse it and only call loadAd
                // again.
                if (rewardedVideo == null) {
                    rewardedVideo = new NendAdRewardedVideo(
                            activity,
                            0,
                            "YOUR_NEND_API_KEY"
                    );
                    UserProfile user = UserSession.getCachedUser();
                    if (user != null) {
                        // A genderType equal to Gender.MALE's value maps to MALE; any other value
                        // maps to FEMALE.
                        NendAdUserFeature feature = new NendAdUserFeature.Builder()
                                .setGender(
                                        user.genderType == Gender.MALE.getValue()
                                                ? NendAdUserFeature.Gender.MALE
                                                : NendAdUserFeature.Gender.FEMALE
                                )
                                .setAge(user.getAge())
                                .build();
                        rewardedVideo.setUserFeature(feature);
                    }
                    // The listener is attached once, when the video is created.
                    setupAdListener();
                }
                rewardedVideo.loadAd();
            }
        }

        public void releaseAd() {
            if (null != rewardedVideo) {
                rewardedVideo.releaseAd();
            }
        }

        public void setupAdListener() {
            // Does nothing before loadRewardedAd has created the video.
            if (rewardedVideo == null) return;
            rewardedVideo.setAdListener(new NendAdRewardedListener() {
                // The video is shown as soon as it loads, after the claim spinner is dismissed.
                @Override public void onLoaded(NendAdVideo ad) {
                    progressDialog.dismiss();
                    showRewardedAd();
                }
                @Override public void onCompleted(NendAdVideo ad) {
                    // Only records completion; the dialog opens when the video closes.
                    rewardGranted = true;
                }
                @Override public void onClosed(NendAdVideo ad) {
                    // Closing the video opens the bonus dialog as non-cancelable, with ad set to
                    // true.
                    openLoginDialog(false, true);
                }
                @Override public void onFailedToLoad(NendAdVideo ad, int errorCode) {
                    // A failed load dismisses both dialogs, sets rewardGranted, and still opens
                    // the bonus dialog, so the claim flow ends the same way as after a video.
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    if (null != loginDialog) {
                        loginDialog.dismiss();
                    }
                    rewardGranted = true;
                    openLoginDialog(false, true);
                }
                @Override public void onStarted(NendAdVideo ad) {
                    // Once playback starts, any open bonus dialog and spinner are dismissed so the
                    // video is not covered.
                    if (null != loginDialog) {
                        loginDialog.dismiss();
                    }
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                }
                // These listener events are not handled.
                @Override public void onAdClicked(NendAdVideo ad) { }
                @Override public void onInformationClicked(NendAdVideo ad) { }
                @Override public void onStopped(NendAdVideo ad) { }
                @Override public void onRewarded(NendAdVideo ad, NendAdRewardItem item) { }
                @Override public void onShown(NendAdVideo ad) { }
                @Override public void onFailedToPlay(NendAdVideo ad) { }
            });
        }

        public boolean showRewardedAd() {
            // Returns true only when a loaded video was shown, and false when none exists or it is
            // not loaded yet.
            if (rewardedVideo != null && rewardedVideo.isLoaded()) {
                rewardedVideo.showAd(activity);
                return true;
            }
            return false;
        }
    }
}
