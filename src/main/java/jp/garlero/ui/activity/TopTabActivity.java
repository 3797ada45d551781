/*
 * Runs the main tab screen. It builds up to five tabs, each backed by a BaseFragment subclass
 * inside a FragmentTabHost, and passes activity-level events to those fragments through
 * getTabFragments: broadcasts, activity results, permission results, profile-load callbacks and
 * back presses. onCreate builds helpers and tabs and routes a launch that came from a
 * notification. onResume registers three broadcast receivers and a mail poll listener, which
 * onPause removes again, redraws the badges and starts loaders under fixed ids; on the first
 * resume only, it also checks for unhandled purchases. The mail and footprint badges turn counts
 * into text by the same thresholds, and the static selectedTab holds the tag of the last tab
 * chosen.
 */
package jp.garlero.ui.activity;

import mail.MailMessage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import app.loader.IsPurchasedLoader;
import app.loader.IsPurchasedLoader.IsPurchasedResult;
import app.loader.UnreadFootprintCountLoader;
import app.loader.UnreadFootprintCountLoader.UnreadFootprintCountResult;
import app.loader.UpdateIdfaLoader;
import app.loader.UpdateIdfaLoader.UpdateIdfaResult;

import app.model.BeginnerBonusView;
import app.model.CallPermissionPoller;
import app.model.FirstFlowController;
import app.model.LoginBonusController;
import app.model.PeriodicRefresher;
import app.model.ProfileCompletionChecker;
import app.model.StampListCache;
import app.model.TutorialManager;
import app.model.UserSession;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import app.base.BaseActivity;

import analytics.Analytics;

import setting.AppSettingsLoader;
import setting.AppSettingsLoader.AppSettingsResult;

import app.model2.Chat;
import app.model2.UserProfile;

import app.dialog.ErrorDialogBuilder;
import app.dialog.OkCancelDialogBuilder;
import dialog.PermissionNoticeDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.garlero.R;
import jp.garlero.fcm.NotificationPrefs;
import jp.garlero.fcm.RegistrationIntentService;
import jp.garlero.service.CallPhoneLauncher;
import jp.garlero.service.CameraPermissionHelper;
import jp.garlero.service.FirstPurchaseRecommendService;
import jp.garlero.ui.activity.mail.MailDetailActivity;
import jp.garlero.ui.customview.CustomTabLayout;
import jp.garlero.util.app.CustomApplication;

import app.board.BaseFragment;
import app.board.BoardFragment;
import fragment.FootprintFragment;
import app.board.MailFolderFragment;
import app.board.OptionFragment;
import app.board.TopFragment;

import app.util.AppConfig;
import app.util.UserData;

import app.database.MessageRepository;

import app.util2.AgeVerification;
import app.util2.Logger;

import app.model3.CallPhoneType;

import text.StringUtils;

import screen.ScreenType;

/**
 * Implements OnTabChangeListener so that setupTabs can register the activity itself and
 * onTabChanged can restyle the indicators and badges on every switch.
 */
public class TopTabActivity extends BaseActivity implements OnTabChangeListener {
    private FragmentTabHost tabHost;
    private LoginBonusController topTabController;
    private FirstFlowController activityHelper;
    /**
     * The callback for queryPurchasesAsync; results go to handlePurchases, which posts its dialog
     * to the main looper rather than showing it in the callback.
     */
    private PurchasesResponseListener purchasesUpdatedListener = (billingResult, purchases) -> handlePurchases(billingResult, purchases);
    /**
     * Created only on the first onResume when no uncompleted purchase is flagged, and set back to
     * null after a failed setup, a disconnect or a finished purchase query, so every use checks it
     * for null first.
     */
    private BillingClient billingClient;
    /**
     * Counts unread mail partners for the mail tab badge.
     */
    private MessageRepository notificationCounter;
    /** Tag of the tab shown last (MediaMessageController words its star-shortage title by it). */
    public static String selectedTab = "TAB_SEARCH";
    private CustomTabLayout searchTab;
    private CustomTabLayout boardTab;

    private CustomTabLayout mailTab;
    private CustomTabLayout footprintTab;
    private CustomTabLayout optionTab;
    /**
     * Starts true but is overwritten in setupTabs from AppConfig; when false, no footprint tab or
     * footprintTab view exists, and the badge and styling code skips it.
     */
    private boolean footprintEnabled = true;
    /**
     * Stays 0 until loadFootprintCount succeeds; only updateFootprintBadge turns it into badge
     * text.
     */
    private int footprintCount = 0;
    /**
     * Overlay frame read by hasTabContent; switching to any tab but mail removes its child views.
     */
    private FrameLayout coverLayout;

    private IntentFilter starUpdateFilter;
    private StarUpdateReceiver starUpdateReceiver;
    private IntentFilter footprintUpdateFilter;
    private FootprintUpdateReceiver footprintUpdateReceiver;
    private IntentFilter greetingUpdateFilter;
    private GreetingUpdateReceiver greetingUpdateReceiver;
    /**
     * Ensures the purchase check in onResume runs once per activity instance, not on every resume.
     */
    private boolean billingChecked = false;
    // Queries in-app purchases once connected; releases the client on failure or disconnect
    private BillingClientStateListener billingStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            // On a failed setup the connection is ended and the field cleared, so no purchase
            // query is made.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                if (billingClient != null) {
                    billingClient.endConnection();
                    billingClient = null;
                }
                return;
            }
            if (billingClient != null) {
                // Only in-app products are queried; the result arrives in handlePurchases, which
                // closes this client afterwards.
                billingClient.queryPurchasesAsync("inapp", purchasesUpdatedListener);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Drops the client on disconnect without reconnecting; the check is not retried
            // because billingChecked is already set.
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
        }
    };
    private UserSession sessionManager;
    // Forwards profile-load events to the tab fragments' sessionCallback.
    public UserSession.UserSessionCallback pendingListener;

    /**
     * Fetches app settings under loader id 76; restartLoader replaces any earlier loader with that
     * id, so each resume starts a new fetch. On success the value is stored in
     * CustomApplication.isTestMode, the option badge is redrawn, and every tab fragment reloads
     * its data. On failure nothing changes.
     */
    private void loadAppSettings() {

        LoaderManager.getInstance(this).restartLoader(76, null, new LoaderCallbacks<AppSettingsResult>() {

            @NonNull
            @Override
            public Loader<AppSettingsResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new AppSettingsLoader(TopTabActivity.this);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<AppSettingsResult> loader, AppSettingsResult result) {
                // The loader is destroyed as soon as its result arrives, so a finished result is
                // not kept and delivered again.
                LoaderManager.getInstance(TopTabActivity.this).destroyLoader(loader.getId());
                if (!result.success) {
                    return;
                }
                CustomApplication.isTestMode = result.value;
                updateOptionBadge();
                List fragments = getTabFragments();
                // The cast is sound because getTabFragments only collects BaseFragment instances.
                for (BaseFragment eachFragment : (Iterable<BaseFragment>) fragments) {
                    eachFragment.reloadData();
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<AppSettingsResult> loader) {
            }
        });
    }

    /**
     * Registered in onResume for the "star_update" action; it makes every tab fragment reload
     * through refreshFragments.
     */
    public class StarUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFragments();
        }
    }

    /**
     * Handles "footprint_update" by asking each tab fragment to update its own badge; the
     * footprint tab badge on this activity is left to loadFootprintCount.
     */
    public class FootprintUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            List fragments = TopTabActivity.this.getTabFragments();
            for (BaseFragment eachFragment : (Iterable<BaseFragment>) fragments) {
                eachFragment.updateBadge();
            }
        }
    }

    /**
     * Handles "greeting_update" by calling refresh on every tab fragment.
     */
    public class GreetingUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            List fragments = TopTabActivity.this.getTabFragments();
            for (BaseFragment eachFragment : (Iterable<BaseFragment>) fragments) {
                eachFragment.refresh();
            }
        }
    }

    /**
     * True when the target tab is not mail and the cover holds at least one view. For example,
     * switching to TAB_BOARD with one overlay view gives true, so onTabChanged clears the cover;
     * switching to TAB_MAIL keeps it.
     */
    private boolean hasTabContent(String tabName) {
        return !tabName.equals("TAB_MAIL") && this.getCoverLayout().getChildCount() > 0;
    }

    /**
     * Runs before the tab view's own touch handling. On ACTION_UP (action 1), tapping the tab that
     * is already visible scrolls its fragment to the top. Otherwise the fragment of the
     * still-current tab gets onTabLeave before the switch happens. Returning view.onTouchEvent
     * keeps the normal click, which is what switches the tab.
     */
    private boolean handleTabTouch(String tabTag, View view, MotionEvent event) {
        if (event.getAction() == 1) {
            BaseFragment targetFragment = this.findTabFragment(tabTag);
            if (targetFragment != null && targetFragment.isVisible()) {
                targetFragment.scrollToTop();
            } else {
                targetFragment = this.findTabFragment(this.tabHost.getCurrentTabTag());
                if (targetFragment != null) {
                    targetFragment.onTabLeave();
                }
            }
        }
        return view.onTouchEvent(event);
    }

    private void showUntreatedDataDialog() {
        // Skipped once the activity is destroyed, because the dialog is posted through a Handler
        // and can run after the activity has gone.
        if (!isDestroyed()) {
            // The dialog can't be cancelled; its button only opens StoreActivity.
            AlertDialog.Builder builder = new ErrorDialogBuilder(this, "", this.getString(R.string.top_have_untreated_data), (e, w) -> {
                Intent intent = new Intent(this.getApplicationContext(), StoreActivity.class);
                this.startActivity(intent);
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Shows the unhandled-data dialog if any returned purchase is in the PURCHASED state; pending
     * purchases and an empty list show nothing. In either case the client is then closed and
     * cleared, so purchases are queried once per activity.
     */
    private void handlePurchases(BillingResult billingResult, List purchases) {
        boolean hasUnacknowledged = false;
        for (Object obj : purchases) {
            Purchase purchase = (Purchase) obj;
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                hasUnacknowledged = true;
                break;
            }
        }
        if (hasUnacknowledged) {
            new Handler(this.getMainLooper()).post(this::showUntreatedDataDialog);
        }
        if (this.billingClient != null) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    /**
     * Given to the client builder as its purchase-updates listener; its body is empty, so updates
     * during this short connection are dropped.
     */
    private static void ignorePurchases(BillingResult billingResult, List purchases) {
    }

    /**
     * Sends the identifier only when it is non-null, non-empty and differs from the last value
     * sent successfully, which is kept in the private "postme_pref" preferences. For example, a
     * stored "" and an incoming "abc" start loader 78, while a second "abc" is skipped. The stored
     * value changes only on success, so a failed send is retried on the next call. Any exception
     * is swallowed.
     */
    private void sendIdfaIfChanged(String idfa) {
        try {
            final SharedPreferences prefs = this.getSharedPreferences("postme_pref", 0);
            String lastSent = prefs.getString("PREFERENCES_KEY_LAST_SEND_IDFA", "");
            if (idfa != null && !idfa.isEmpty() && !idfa.equals(lastSent)) {

                LoaderManager.getInstance(this).restartLoader(78, null, new LoaderCallbacks<UpdateIdfaResult>() {

                    public Loader<UpdateIdfaResult> onCreateLoader(int id, Bundle args) {
                        return new UpdateIdfaLoader(TopTabActivity.this, idfa);
                    }

                    public void onLoadFinished(Loader<UpdateIdfaResult> loader, UpdateIdfaResult result) {
                        LoaderManager.getInstance(TopTabActivity.this).destroyLoader(loader.getId());
                        if (!result.success) {
                            return;
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("PREFERENCES_KEY_LAST_SEND_IDFA", idfa);
                        editor.apply();
                    }

                    public void onLoaderReset(Loader<UpdateIdfaResult> loader) {
                    }
                });
            }
        } catch (Exception e) {
        }

    }

    private void clearContentView() {
        this.getCoverLayout().removeAllViews();
    }

    /**
     * Shows the unread partner count only when a user token and a cached user exist; otherwise the
     * badge is cleared. Below 100 the count is shown exactly; from 100 to 999 it is rounded down
     * to hundreds, so 345 gives "300+"; from 1000 to 99999 it is shown in thousands, so 12345
     * gives "12k+"; anything larger shows "99k+".
     */
    private void updateMailBadge() {
        if (sessionManager.hasUserToken() && UserSession.getCachedUser() != null) {
            UserProfile loginUserData = UserSession.getCachedUser();
            int unreadCount = this.notificationCounter.countUnreadPartners(loginUserData.id);
            if (unreadCount > 0) {
                String badgeText;
                if (unreadCount < 100) {
                    badgeText = String.valueOf(unreadCount);
                } else if (unreadCount < 1000) {
                    badgeText = unreadCount / 100 * 100 + "+";
                } else if (unreadCount < 100000) {
                    badgeText = unreadCount / 1000 + "k+";
                } else {
                    badgeText = "99k+";
                }
                this.mailTab.setBadgeWithText(badgeText);
            } else {
                this.mailTab.setBadgeWithText(null);
            }
        } else {
            this.mailTab.setBadgeWithText(null);
        }
    }

    /**
     * Loads the unread footprint count under loader id 77. The count must be stored before
     * updateFootprintBadge runs, because that method reads the field. A failed load leaves the old
     * count and badge in place.
     */
    private void loadFootprintCount() {

        LoaderManager.getInstance(this).restartLoader(77, null, new LoaderCallbacks<UnreadFootprintCountResult>() {

            public Loader<UnreadFootprintCountResult> onCreateLoader(int id, Bundle args) {
                return new UnreadFootprintCountLoader(TopTabActivity.this);
            }

            public void onLoadFinished(Loader<UnreadFootprintCountResult> loader, UnreadFootprintCountResult result) {
                LoaderManager.getInstance(TopTabActivity.this).destroyLoader(loader.getId());
                if (!result.success) {
                    return;
                }
                TopTabActivity.this.setFootprintCount(result.count);
                TopTabActivity.this.updateFootprintBadge();
            }

            public void onLoaderReset(Loader<UnreadFootprintCountResult> loader) {
            }
        });
    }

    /**
     * The identifier arrives asynchronously and is passed on to sendIdfaIfChanged, which decides
     * whether to send it.
     */
    private void fetchIdfa() {
        Analytics.requestIdfa(this, idfa -> TopTabActivity.this.sendIdfaIfChanged(idfa));
    }

    /**
     * The tab tag is the key that findTabFragment, getTabLayout, selectTab and
     * handleTransitCommand all match on. It is also handed to the fragment as its "name" argument.
     */
    private void addTab(CustomTabLayout tabView, String tabName, Class<?> fragmentClass) {
        tabView.setOnTouchListener((view, event) -> handleTabTouch(tabName, view, event));
        TabSpec tabSpec = this.tabHost.newTabSpec(tabName).setIndicator(tabView);
        Bundle args = new Bundle();
        args.putString("name", tabName);
        this.tabHost.addTab(tabSpec, fragmentClass, args);
    }

    /**
     * Runs IsPurchasedLoader under id 39 and destroys it when it finishes; onCreate calls this
     * only while "is_purchased" is false.
     */
    private void loadPurchaseStatus() {
        LoaderManager.getInstance(this).restartLoader(39, null, new LoaderCallbacks<IsPurchasedResult>() {

            private IsPurchasedLoader purchaseLoader;

            public Loader<IsPurchasedResult> onCreateLoader(int id, Bundle args) {
                return this.purchaseLoader = new IsPurchasedLoader(TopTabActivity.this);
            }

            public void onLoadFinished(Loader<IsPurchasedResult> loader, IsPurchasedResult result) {
                LoaderManager.getInstance(TopTabActivity.this).destroyLoader(loader.getId());
            }
            public void onLoaderReset(Loader<IsPurchasedResult> loader) {
            }
        });
    }

    /**
     * Filters the fragment manager's list down to non-null BaseFragment instances, leaving out any
     * other fragments. It returns a new list, which is empty before any tab fragment exists.
     */
    public List<BaseFragment> getTabFragments() {
        ArrayList<BaseFragment> result = new ArrayList();
        List fragments = this.getSupportFragmentManager().getFragments();
        for (Object eachFragmentObj : fragments) {
            Fragment eachFragment = (Fragment) eachFragmentObj;
            if (eachFragment != null && eachFragment instanceof BaseFragment) {
                result.add((BaseFragment) eachFragment);
            }
        }
        return result;
    }

    /**
     * Maps a tab tag to its fragment class and returns the first matching live fragment. It
     * returns null for an unknown tag or for a tab whose fragment hasn't been created yet, for
     * example TAB_FOOTPRINT when footprints are disabled. tabId must not be null, because a string
     * switch on null throws NullPointerException.
     */
    public BaseFragment findTabFragment(String tabId) {
        List fragments = this.getTabFragments();
        for (Object eachFragmentObj : fragments) {
            BaseFragment eachFragment = (BaseFragment) eachFragmentObj;
            switch (tabId) {
                case "TAB_SEARCH":
                    if (eachFragment instanceof TopFragment) {
                        return eachFragment;
                    }
                    break;
                case "TAB_BOARD":
                    if (eachFragment instanceof BoardFragment) {
                        return eachFragment;
                    }
                    break;
                case "TAB_MAIL":
                    if (eachFragment instanceof MailFolderFragment) {
                        return eachFragment;
                    }
                    break;
                case "TAB_FOOTPRINT":
                    if (eachFragment instanceof FootprintFragment) {
                        return eachFragment;
                    }
                    break;
                case "TAB_OPTION":
                    if (eachFragment instanceof OptionFragment) {
                        return eachFragment;
                    }
            }
        }
        return null;
    }

    public FrameLayout getCoverLayout() {
        return this.coverLayout;
    }

    public View getLoginBonusView() {
        return this.topTabController.getBannerView();
    }

    public LoginBonusController getBonusController() {
        return this.topTabController;
    }

    public TabHost getTabHost() {
        return this.tabHost;
    }

    /**
     * Returns null for an unknown tag, and for TAB_FOOTPRINT when footprints are disabled;
     * onTabChanged checks for that before highlighting.
     */
    public CustomTabLayout getTabLayout(String tabId) {
        CustomTabLayout result = null;
        switch (tabId) {
            case "TAB_SEARCH":
                result = this.searchTab;
                break;
            case "TAB_BOARD":
                result = this.boardTab;
                break;
            case "TAB_MAIL":
                result = this.mailTab;
                break;
            case "TAB_FOOTPRINT":
                if (this.footprintEnabled) {
                    result = this.footprintTab;
                }
                break;
            case "TAB_OPTION":
                result = this.optionTab;
        }
        return result;
    }

    /**
     * Must run after setContentView, because it looks up views. Tabs are added in the order
     * search, board, mail, the optional footprint tab, then option, so index 0 is always search.
     * coverLayout is assigned before setCurrentTab so that onTabChanged can read it.
     * setCurrentTab(0) on the already-current first tab doesn't raise onTabChanged, so the search
     * tab is highlighted directly.
     */
    protected void setupTabs() {
        this.tabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
        this.tabHost.setup(this, this.getSupportFragmentManager(), R.id.content);
        this.searchTab = new CustomTabLayout(this, this.getString(R.string.activity_top_tab_search), R.drawable.bt_search);
        this.addTab(this.searchTab, "TAB_SEARCH", TopFragment.class);
        this.boardTab = new CustomTabLayout(this, this.getString(R.string.activity_top_tab_board), R.drawable.icon_top_tab_board);
        this.addTab(this.boardTab, "TAB_BOARD", BoardFragment.class);
        this.mailTab = new CustomTabLayout(this, this.getString(R.string.activity_top_tab_mail), R.drawable.bt_mail);
        this.addTab(this.mailTab, "TAB_MAIL", MailFolderFragment.class);
        this.footprintEnabled = AppConfig.genderVisibility.isFootPrintVisible();
        if (this.footprintEnabled) {
            this.footprintTab = new CustomTabLayout(this, this.getString(R.string.activity_top_tab_footprint), R.drawable.icon_top_tab_foot_print);
            this.addTab(this.footprintTab, "TAB_FOOTPRINT", FootprintFragment.class);
        }
        this.optionTab = new CustomTabLayout(this, this.getString(R.string.activity_top_tab_setting), R.drawable.bt_option);
        this.addTab(this.optionTab, "TAB_OPTION", OptionFragment.class);
        this.tabHost.setOnTabChangedListener(this);
        this.coverLayout = (FrameLayout) this.findViewById(R.id.activity_all_tab_cover);
        this.tabHost.setCurrentTab(0);
        this.searchTab.updateTextColor(true);
    }

    /**
     * Calls refreshData on every tab fragment; an exception from one fragment stops the loop for
     * the rest and lands in the catch.
     */
    public void refreshFragments() {
        try {
            List fragments = this.getTabFragments();
            Iterator fragmentIterator = fragments.iterator();

            while (fragmentIterator.hasNext()) {
                BaseFragment eachFragment = (BaseFragment) fragmentIterator.next();
                eachFragment.refreshData();
            }
        } catch (Exception e) {
            Logger.init();
        }
    }

    /**
     * A visibility of 0 (View.VISIBLE) shows the stand-by title and bolt icon on the search tab;
     * any other value restores the search title and icon. The same value is passed on to the tab's
     * stand-by view.
     */
    public void updateStandbyMode(int visibility) {
        this.searchTab.setTitleAndIcon(visibility == 0 ? this.getString(R.string.activity_top_tab_live_stand_by) : this.getString(R.string.activity_top_tab_search), visibility == 0 ? R.drawable.bt_bolt : R.drawable.bt_search);
        this.searchTab.setStandbyViewVisibility(visibility);
    }

    /**
     * Uses the same thresholds as the mail badge, for example 150 gives "100+" and 2500 gives
     * "2k+". A count of zero or less clears the badge, and nothing happens when the footprint tab
     * is disabled.
     */
    public void updateFootprintBadge() {
        if (this.footprintEnabled && this.footprintTab != null) {
            if (this.footprintCount <= 0) {
                this.footprintTab.setBadgeWithText(null);
            } else {
                String text;
                if (this.footprintCount < 100) {
                    text = String.valueOf(this.footprintCount);
                } else if (this.footprintCount < 1000) {
                    text = this.footprintCount / 100 * 100 + "+";
                } else if (this.footprintCount < 100000) {
                    text = this.footprintCount / 1000 + "k+";
                } else {
                    text = "99k+";
                }

                this.footprintTab.setBadgeWithText(text);
            }
        }
    }

    public void updateOptionBadge() {
        // && binds tighter than ||, so the badge shows whenever a tutorial is unread, or when a
        // non-blank message exists while the mission screen is unopened.
        boolean visible = !StringUtils.isBlank(CustomApplication.serverSettings.optionBadgeMessage) && UserData.shouldShowMissionScreen() || CustomApplication.tutorialManager.hasUnreadTutorials();
        // 0 is View.VISIBLE and 4 is View.INVISIBLE, so a hidden badge keeps its layout space.
        this.optionTab.setBadgeVisibility(visible ? 0 : 4);
    }

    /**
     * Only stores the count; call updateFootprintBadge afterwards to redraw.
     */
    public void setFootprintCount(int count) {
        this.footprintCount = count;
    }

    /**
     * Undoes the app-wide state that onCreate set up: the current bonus object, the reviewing flag
     * and the recommendation service registration. This runs only when the activity finishes
     * through finish, not in onDestroy.
     */
    @Override
    public void finish() {
        CustomApplication.currentCall = null;
        CustomApplication.setReviewing(false);
        StampListCache.INSTANCE.clearCategories();
        FirstPurchaseRecommendService.Companion.unregister();
        super.finish();
    }

    @Override
    protected int getTargetType() {
        return ScreenType.ANYWHERE.getValue();
    }

    @Override
    protected boolean isTargetDefined() {
        return false;
    }

    /**
     * Passes the result to every tab fragment, not just the visible one, so each fragment has to
     * ignore request codes that are not its own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List fragments = this.getTabFragments();
        Iterator fragmentIterator = fragments.iterator();
        while (fragmentIterator.hasNext()) {
            BaseFragment eachFragment = (BaseFragment) fragmentIterator.next();
            eachFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The current tab's fragment handles back first. If there is no fragment, or it returns false,
     * a confirm dialog asks before calling finish. super is never called, so back never closes the
     * screen without that dialog.
     */
    @Override
    public void onBackPressed() {
        BaseFragment currentFragment = this.findTabFragment(this.getTabHost().getCurrentTabTag());
        if (currentFragment == null || !currentFragment.onBackPressed()) {
            (new OkCancelDialogBuilder(this, "", this.getString(R.string.top_confirm_finish), (dialog, which) -> TopTabActivity.this.finish(), null)).show();
        }
    }

    public void onClickStoreTab(View view) {
        StoreActivity.openStore(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports a redirect, nothing is set up; onResume, onPause and
        // onDestroy check the same flag, so receivers are never registered or unregistered in that
        // case.
        if (this.redirected) {
            return;
        }
        this.setContentView(R.layout.activity_tab);
        // Reset to false in finish.
        CustomApplication.setReviewing(true);
        FirstPurchaseRecommendService.Companion.register(this);
        this.starUpdateReceiver = new StarUpdateReceiver();
        this.starUpdateFilter = new IntentFilter("star_update");
        this.footprintUpdateReceiver = new FootprintUpdateReceiver();
        this.footprintUpdateFilter = new IntentFilter("footprint_update");
        this.greetingUpdateReceiver = new GreetingUpdateReceiver();
        this.greetingUpdateFilter = new IntentFilter("greeting_update");
        this.notificationCounter = new MessageRepository(this);
        new ProfileCompletionChecker(this);
        this.topTabController = new LoginBonusController(this);
        this.sessionManager = new UserSession();

        // Its bonus is loaded further down only when a user token exists.
        CustomApplication.currentCall = new BeginnerBonusView(this);

        // Each callback passes the event to every tab fragment whose sessionCallback is set;
        // fragments without one are skipped.
        this.pendingListener = new UserSession.UserSessionCallback() {
            @Override
            public void onProfileLoaded(boolean isSuccess) {
                List fragments = getTabFragments();
                for (Object eachFragmentObj : fragments) {
                    BaseFragment eachFragment = (BaseFragment) eachFragmentObj;
                    if (eachFragment.sessionCallback != null) {
                        eachFragment.sessionCallback.onProfileLoaded(isSuccess);
                    }
                }
            }

            @Override
            public void onLoadError() {
                List fragments = getTabFragments();
                for (Object eachFragmentObj : fragments) {
                    BaseFragment eachFragment = (BaseFragment) eachFragmentObj;
                    if (eachFragment.sessionCallback != null) {
                        eachFragment.sessionCallback.onLoadError();
                    }
                }
            }

            @Override
            public void onLoadStarted() {
                List fragments = getTabFragments();
                for (Object eachFragmentObj : fragments) {
                    BaseFragment eachFragment = (BaseFragment) eachFragmentObj;
                    if (eachFragment.sessionCallback != null) {
                        eachFragment.sessionCallback.onLoadStarted();
                    }
                }
            }
        };

        this.activityHelper = new FirstFlowController(this, getActivityResultRegistry());
        getLifecycle().addObserver(activityHelper.getImageSelectObserver());
        this.setupTabs();
        // Registration starts if either ordinary push or VoIP push is allowed.
        if (NotificationPrefs.isPushEnabled(this) || NotificationPrefs.isVoipPushPermitted(this)) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            this.startService(intent);
        }

        SharedPreferences.Editor editor;
        // Purchase status, the call-permission resets, the bonus load, the permission checks and
        // the identifier send all need a logged-in token.
        if (this.sessionManager.hasUserToken()) {
            final SharedPreferences sharedPrefs = this.getSharedPreferences("postme_pref", 0);
            if (!sharedPrefs.getBoolean("is_purchased", false)) {
                this.loadPurchaseStatus();
            }

            // Clears the stored voice call permission when age verification is needed; onResume
            // reads this flag and the video one to decide whether to stop stand-by polling.
            if (sharedPrefs.getBoolean("is_call_phone_permit", false) && AgeVerification.isAgeVerificationNeeded()) {
                editor = sharedPrefs.edit();
                editor.putBoolean("is_call_phone_permit", false);
                editor.apply();
            }

            if (sharedPrefs.getBoolean("is_video_call_permit", false) && AgeVerification.isAgeVerificationNeeded()) {
                editor = sharedPrefs.edit();
                editor.putBoolean("is_video_call_permit", false);
                editor.apply();
            }

            CustomApplication.currentCall.loadBonus(this);
            CallPhoneLauncher.checkPermissionStatus(this, CallPhoneType.CALL_PHONE_TYPE_VOICE);
            CallPhoneLauncher.checkPermissionStatus(this, CallPhoneType.CALL_PHONE_TYPE_VIDEO);
            this.fetchIdfa();
        }

        Intent intent = this.getIntent();
        final NotificationLeadActivity.NotificationLeadType notificationLeadType = (NotificationLeadActivity.NotificationLeadType) intent.getSerializableExtra("notificationLeadType");
        // Skipped when the activity was launched from recents or is being restored, so an old
        // notification intent is not acted on again.
        if (!this.isLaunchedFromHistory() && !this.restoring && notificationLeadType != null) {
            switch (notificationLeadType) {
                case MAIL_DETAIL:
                    long mailUserId = this.getIntent().getLongExtra("mailUserId", 0L);
                    // The id defaults to 0, so without a valid id no detail screen opens, but the
                    // mail tab is still selected.
                    if (mailUserId > 0L) {
                        Intent mailDetailIntent = MailDetailActivity.createIntentByUserId(this, mailUserId, false);
                        this.startActivity(mailDetailIntent);
                    }
                    this.selectTab("TAB_MAIL");
                    break;
                case CALL_RECEIVE:
                    Chat callerInfo = (Chat) this.getIntent().getSerializableExtra("callerInfo");
                    if (callerInfo != null) {
                        Intent callIntent = null;
                        // Voice calls open CallPhoneActivity and all other call types open
                        // VideoCallActivity; both get the same extras, marked as a received call
                        // started from a VoIP push.
                        if (callerInfo.type.isVoiceCall()) {
                            callIntent = new Intent(this.getApplicationContext(), CallPhoneActivity.class);
                        } else {
                            callIntent = new Intent(this.getApplicationContext(), VideoCallActivity.class);
                        }

                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callIntent.putExtra("is_received", true);
                        callIntent.putExtra("caller_info", callerInfo);
                        callIntent.putExtra("start_voip_push", true);
                        this.startActivity(callIntent);
                    }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.redirected) {
            return;
        }
        // Null when onCreate returned early; otherwise it releases the banner's ads and hides it.
        if (this.topTabController != null) {
            this.topTabController.releaseAds();
            this.topTabController.hideBanner();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the command extra is handled here; the notification route in onCreate is not run
        // again for new intents.
        super.onNewIntent(intent);
        this.handleTransitCommand(intent.getStringExtra("INTENT_KEY_COMMAND"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.redirected) {
            return;
        }

        // Matches the registrations in onResume, so broadcasts and mail polls reach this activity
        // only while it is in the foreground.
        this.unregisterReceiver(this.starUpdateReceiver);
        this.unregisterReceiver(this.footprintUpdateReceiver);
        this.unregisterReceiver(this.greetingUpdateReceiver);
        PeriodicRefresher.removeListener(badgeRefreshListener);
    }

    /**
     * Only the visible tab's fragment receives the result. FragmentTabHost adds each fragment
     * under its tab tag, so matching the tag against the current tab tag finds it, and the loop
     * stops at the first match.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String currentTabTag = this.tabHost.getCurrentTabTag();
        List fragments = this.getSupportFragmentManager().getFragments();

        for (Object eachFragmentObj : fragments) {
            Fragment eachFragment = (Fragment) eachFragmentObj;
            if (eachFragment != null && eachFragment instanceof BaseFragment && eachFragment.getTag().equals(currentTabTag)) {
                eachFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.redirected) {
            return;
        }
        this.registerReceiver(this.starUpdateReceiver, this.starUpdateFilter);
        this.registerReceiver(this.footprintUpdateReceiver, this.footprintUpdateFilter);
        this.registerReceiver(this.greetingUpdateReceiver, this.greetingUpdateFilter);
        // Each fragment refreshes on every resume, before the badges and loaders below run.
        List fragments = this.getTabFragments();

        for (Object eachFragmentObj : fragments) {
            BaseFragment eachFragment = (BaseFragment) eachFragmentObj;
            eachFragment.refresh();
        }
        if (!this.billingChecked) {
            SharedPreferences sp = this.getSharedPreferences("postme_pref", 0);
            // A stored uncompleted-purchase flag shows the dialog straight away without connecting
            // to billing; otherwise the client connects and billingStateListener queries
            // purchases.
            if (sp.getBoolean("is_purchase_uncompleted", false)) {
                AlertDialog.Builder builder = new ErrorDialogBuilder(this, "", this.getString(R.string.top_have_untreated_data), (dialog, which) -> {
                    Intent intent = new Intent(this.getApplicationContext(), StoreActivity.class);
                    this.startActivity(intent);
                });
                builder.setCancelable(false);
                builder.show();
            } else {
                this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((e, w) -> {
                    ignorePurchases(e, w);
                }).build();
                this.billingClient.startConnection(this.billingStateListener);
            }

            // Set in both branches, so later resumes skip this check.
            this.billingChecked = true;
        }

        // Badges are drawn first from cached values; the footprint and settings loaders then
        // update them when their results arrive.
        this.updateMailBadge();
        this.updateFootprintBadge();
        this.updateOptionBadge();
        this.loadFootprintCount();
        this.loadAppSettings();
        CustomApplication.tutorialManager.checkForUpdates(this, new TutorialManager.EmptyTutorialCheckCallback() {
            @Override
            public void onSuccess() {
                TopTabActivity.this.updateOptionBadge();
            }
        });
        // Mail polls update the mail badge until onPause removes this listener.
        PeriodicRefresher.addListener(this.badgeRefreshListener);
        CallPermissionPoller poller = CallPermissionPoller.getInstance();
        boolean isAppSettingUpdating = poller.isActive();
        SharedPreferences sp = this.getSharedPreferences("postme_pref", 0);
        // Stand-by polling is stopped and the search tab is restored when neither call permission
        // remains.
        if (isAppSettingUpdating && !sp.getBoolean("is_call_phone_permit", false) && !sp.getBoolean("is_video_call_permit", false)) {
            poller.setActive(false);
            this.updateStandbyMode(View.GONE);
        }
        // The notice appears only while camera permission is missing and the dialog reports that
        // it should be shown.
        if(!CameraPermissionHelper.isCameraGranted(this) && PermissionNoticeDialog.shouldShow() ){
            PermissionNoticeDialog dialog = new PermissionNoticeDialog(this);
            dialog.show();
        }
        // When the first-flow popup is shown, the banner and the pending dialogs are skipped for
        // this resume.
        if (activityHelper != null && this.activityHelper.showFirstFlowPopup(this)) {
            // ok, do nothing
        } else {
            if( AppConfig.genderVisibility.isBannerVisible() && this.topTabController.shouldShowBanner()) {
                this.topTabController.onBannerClicked(false);
            }

            if (CustomApplication.isInJapan() && !CustomApplication.isInReview()) {
                this.showPendingDialogs();
            }
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // Stored before any styling, so other screens reading selectedTab see the new tag.
        selectedTab = tabId;
        // Every indicator is reset before the selected one is highlighted below.
        this.boardTab.updateTextColor(false);
        this.searchTab.updateTextColor(false);
        this.mailTab.updateTextColor(false);

        if (this.footprintEnabled && this.footprintTab != null) {
            this.footprintTab.updateTextColor(false);
        }

        this.optionTab.updateTextColor(false);

        // Badges are recomputed on every switch, not only after polls and loads.
        this.updateMailBadge();
        this.updateFootprintBadge();

        CustomTabLayout selectedLayout = this.getTabLayout(tabId);
        if (selectedLayout != null) {
            selectedLayout.updateTextColor(true);
        }

        if (this.hasTabContent(tabId)) {
            this.clearContentView();
        }
    }

    /**
     * Any exception from the tab host is swallowed, so a bad tag leaves the current tab unchanged.
     */
    public void selectTab(String tabName) {
        try {
            this.tabHost.setCurrentTabByTag(tabName);
        } catch (Exception ignored) {
        }
    }

    public void handleTransitCommand(String command) {
        // A null or empty command is ignored, and unknown commands fall through the switch without
        // any effect.
        if (TextUtils.isEmpty(command)) {
            return;
        }

        switch (command) {
            case "TRANSIT_TO_SEARCH_BOARD":
            case "TRANSIT_TO_SEARCH_USER":
                // The board or user command is stored through setInitialTab; if TopFragment
                // already exists and is initialized, it is also applied at once.
                TopFragment.setInitialTab(command);
                BaseFragment topFragment = this.findTabFragment("TAB_SEARCH");
                if (topFragment instanceof TopFragment && ((TopFragment) topFragment).isInitialized()) {
                    ((TopFragment) topFragment).selectInitialTab();
                }
                this.selectTab("TAB_SEARCH");
                break;
            case "TRANSIT_TO_SEARCH_CALL_LIST":
                this.selectTab("TAB_SEARCH");
                break;
            case "TRANSIT_TO_MAIL_LIST":
                this.selectTab("TAB_MAIL");
                break;
            case "TRANSIT_TO_OPTION":
                this.selectTab("TAB_OPTION");
        }
    }

    /**
     * Each poll delivery redraws the mail badge from the repository count; the received items
     * themselves are not read.
     */
    private PeriodicRefresher.PollListener badgeRefreshListener = new PeriodicRefresher.PollListener() {
        @Override
        public void onItemsReceived(ArrayList<MailMessage> items) {
            updateMailBadge();
        }
    };
}
