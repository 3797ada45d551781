/*
 * Builds the top screen: a horizontal strip of bonus and tutorial cards, an ad banner, and a
 * ViewPager of tab pages driven by TopTabPagerAdapter, with a TabLayout above it. onCreateView
 * inflates the layout once and keeps it. onActivityCreated runs setupViews a single time, and
 * setupViews must finish before onResume, selectInitialTab or getHeaderHeight use the fields it
 * fills. Lifecycle calls, activity results, permission results and page-scroll events from the
 * pager's coordinator behavior are passed on to the child tab fragments. The static initialTab is
 * shared by every instance and is set through setInitialTab.
 */
package app.board;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapter.TopTabPagerAdapter;
import app.model.BannerController;
import app.model.TutorialManager;

import app.util2.Logger;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.adapter.ExtraViewAdapter;
import jp.garlero.ui.customview.ConditionAlertFloatingView;
import jp.garlero.ui.customview.CustomTabHeaderLayout;
import jp.garlero.ui.customview.ViewPagerInCoordinatorBehavior;
import jp.garlero.util.app.CustomApplication;

public class TopFragment extends BaseFragment {
    /**
     * Index of the page to open first. It is static, so a value set by setInitialTab before this
     * fragment exists is still seen by setupViews and selectInitialTab.
     */
    private static int initialTab = 0;
    private RecyclerView mBonusRecycler = null;
    /**
     * Order of the cards shown in mBonusRecycler. setupBonusList fills it, and the two bonus
     * change handlers later edit it and then notify the adapter.
     */
    private List<ExtraViewAdapter.ExtraViewType> bonusList = new ArrayList<>();
    private BannerController mBannerView = null;
    private View tutorialView = null;
    private View bannerArea = null;

    private View headerContainer = null;
    private void setupViews() {
        if (tutorialView != null) {
            if (CustomApplication.tutorialManager.isTutorialAvailable()) {
                tutorialView.setVisibility(View.VISIBLE);
            } else {
                tutorialView.setVisibility(View.GONE);
            }
        }

        // Created before the banner area is looked up so that its view can be added to igArea
        // below; onResume later drives its visibility and loading.
        mBannerView = new BannerController(getMainActivity(), null);

        // bannerArea must be set before setupBonusList runs, because that method finds the
        // recycler inside it.
        bannerArea = rootView.findViewById(R.id.banner_area);
        setupBonusList();

        ViewGroup igArea = bannerArea.findViewById(R.id.view_search_header_layout_banner);
        igArea.addView(mBannerView.getBannerView());

        headerContainer = rootView.findViewById(R.id.top_parent_scrollanle_header_container);


        conditionAlertView = rootView.findViewById(R.id.conditionAlertFloatingView);

        FragmentManager childFragmentManager = getChildFragmentManager();

        viewPager = (ViewPager) rootView.findViewById(R.id.top_parent_pager);
        // The adapter works on the child fragment manager, so its pages are nested fragments of
        // this one, which is what getSearchFragments later scans.
        pagerAdapter = new TopTabPagerAdapter(childFragmentManager, CustomApplication.isSubMovieAvailable());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Add page change listener to the behavior
        try {
            // The cast needs the pager to sit directly in a CoordinatorLayout. If it does not, the
            // ClassCastException is caught and logged below, and the pages get no scroll callbacks
            // from the behavior.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
            CoordinatorLayout.Behavior tabBehavior = params.getBehavior();
            if(tabBehavior instanceof ViewPagerInCoordinatorBehavior) {
                ViewPagerInCoordinatorBehavior behavior = (ViewPagerInCoordinatorBehavior) tabBehavior;
                // Each page position reported by the behavior is passed through dispatchPageChange
                // to every active tab fragment.
                behavior.setPageScrollListener(position -> {
                    dispatchPageChange(position);
                });
            }

        } catch (Exception e) {
            Logger.logException(e);
        }

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        // setupWithViewPager creates one tab per adapter page and takes each tab's text from the
        // adapter's page titles, so the loop below must run after it.
        tabLayout.setupWithViewPager(viewPager);

        // CustomTabHeaderLayout takes the activity as its context, so the custom headers are only
        // built while the activity exists, is not destroyed, and this fragment is added.
        if(getActivity() != null && !getActivity().isDestroyed() && isAdded()) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    CustomTabHeaderLayout customView = new CustomTabHeaderLayout(getActivity());
                    CharSequence title = tab.getText();
                    // A tab with no text gets an empty title rather than null. The icon comes from
                    // the adapter at the same index i, so tab order and adapter order must match.
                    customView.setTitle(title != null ? title.toString() : "");
                    customView.setIcon(pagerAdapter.getTabIcon(i));

                    tab.setCustomView(customView);
                }
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        
        // Opens the page chosen by setInitialTab: index 1 after "TRANSIT_TO_SEARCH_USER",
        // otherwise index 0.
        viewPager.setCurrentItem(initialTab);

        topHeaderView = rootView.findViewById(R.id.top_header_view);
        topHeaderView.setTitle(R.string.activity_top_tab_search);
    }

    /**
     * Maps a tab name to a page index: "TRANSIT_TO_SEARCH_USER" gives 1 and any other name gives
     * 0. A switch on a null String throws NullPointerException, so tabName must not be null. The
     * value takes effect only at the next setupViews or selectInitialTab call.
     */
    public static void setInitialTab(String tabName) {
        switch (tabName) {
            case "TRANSIT_TO_SEARCH_USER":
                initialTab = 1;
                break;
            default:
                initialTab = 0;
        }
    }

    /**
     * Builds bonusList in a fixed starting order (beginner bonus, login bonus, then tutorial),
     * adding each card only if it is available right now. It also registers listeners so later
     * changes go through onBeginnerBonusChanged and onLoginBonusChanged. For example, with no
     * beginner bonus, a visible login banner and a tutorial view, the list starts as [LOGIN_BONUS,
     * TUTORIAL].
     */
    private void setupBonusList() {
        mBonusRecycler = bannerArea.findViewById(R.id.view_search_header_layout_recycler_view);

        if (CustomApplication.currentCall.hasBeginnerBonus()) {
            bonusList.add(ExtraViewAdapter.ExtraViewType.BEGINNER_BONUS);
        }

        CustomApplication.currentCall.setOnBeginnerBonusChangeListener((enabled) -> {
            onBeginnerBonusChanged(enabled);
        });

        if (getMainActivity().getBonusController().isBannerVisible()) {
            bonusList.add(ExtraViewAdapter.ExtraViewType.LOGIN_BONUS);
        }

        getMainActivity().getBonusController().setListener((enabled) -> {
            onLoginBonusChanged(enabled);
        });

        // Both when the tutorial list dialog is shown and when it is dismissed, the main
        // activity's fragments are refreshed and the badge on tutorialView is redrawn.
        TutorialManager.ShowListDialogListener listDialogListener = new TutorialManager.ShowListDialogListener() {
            @Override
            public void onDismissed() {
                getMainActivity().refreshFragments();
                CustomApplication.tutorialManager.updateBannerBadge(tutorialView);
            }

            @Override
            public void onShown() {
                getMainActivity().refreshFragments();
                CustomApplication.tutorialManager.updateBannerBadge(tutorialView);
            }
        };
        // If this returns null, the TUTORIAL card is left out of the list.
        tutorialView = CustomApplication.tutorialManager.createBannerView(getMainActivity(), listDialogListener, null);
        if (tutorialView != null) {
            bonusList.add(ExtraViewAdapter.ExtraViewType.TUTORIAL);
        }

        // The adapter receives the list together with the three card views it can show, one for
        // each ExtraViewType.
        mBonusRecycler.setAdapter(new ExtraViewAdapter(bonusList, CustomApplication.currentCall.getBeginnerBonusView(), getMainActivity().getLoginBonusView(), tutorialView));
        // The cards scroll horizontally in a single row.
        mBonusRecycler.setLayoutManager(new LinearLayoutManager(getMainActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Hides both the recycler and its container when no card is left, and shows them otherwise.
     * Only the two change handlers call it, so it is not applied during setupBonusList.
     */
    private void updateBonusVisibility() {
        int visibility = bonusList.isEmpty() ? View.GONE : View.VISIBLE;
        mBonusRecycler.setVisibility(visibility);
        bannerArea.findViewById(R.id.view_search_header_layout_recycler_view_container).setVisibility(visibility);
    }

    /**
     * Collects into a new list every child fragment of this fragment that is a BaseTabFragment,
     * skipping null entries and other fragment types.
     */
    private List<BaseTabFragment> getSearchFragments() {
        final List<BaseTabFragment> fragments = new ArrayList<>();
        List<Fragment> manageFragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : manageFragments) {
            if (fragment != null && fragment instanceof BaseTabFragment) {
                BaseTabFragment fg = (BaseTabFragment) fragment;
                fragments.add(fg);
            }
        }

        return fragments;
    }

    /**
     * Reads the adapter's active fragments rather than the child fragment manager, and skips null
     * slots.
     */
    private void dispatchPageChange(int position) {
        for(BaseTabFragment fragment : pagerAdapter.getActiveFragments()) {
            if(fragment != null) {
                fragment.onPageChanged(position);
            }
        }
    }

    /**
     * A true event puts the beginner card at the front only if it is missing, so repeated true
     * events add no duplicate. A false event removes the card, or leaves the list unchanged if it
     * is absent, and refreshes the adapter either way. For example, [LOGIN_BONUS, TUTORIAL] with
     * true becomes [BEGINNER_BONUS, LOGIN_BONUS, TUTORIAL].
     */
    private void onBeginnerBonusChanged(boolean isAvailable) {
        if (isAvailable) {
            if (!bonusList.contains(ExtraViewAdapter.ExtraViewType.BEGINNER_BONUS)) {
                bonusList.add(0, ExtraViewAdapter.ExtraViewType.BEGINNER_BONUS);
                mBonusRecycler.getAdapter().notifyDataSetChanged();
            }
        } else {
            bonusList.remove(ExtraViewAdapter.ExtraViewType.BEGINNER_BONUS);
            mBonusRecycler.getAdapter().notifyDataSetChanged();
        }
        updateBonusVisibility();
    }

    /**
     * Works like onBeginnerBonusChanged but for the login card, which is also put at index 0. If
     * both cards arrive through events, the login card ends up before the beginner card, the
     * reverse of setupBonusList's order. For example, [BEGINNER_BONUS] with true becomes
     * [LOGIN_BONUS, BEGINNER_BONUS].
     */
    private void onLoginBonusChanged(boolean isAvailable) {
        if (isAvailable) {
            if (!bonusList.contains(ExtraViewAdapter.ExtraViewType.LOGIN_BONUS)) {
                bonusList.add(0, ExtraViewAdapter.ExtraViewType.LOGIN_BONUS);
                mBonusRecycler.getAdapter().notifyDataSetChanged();
            }
        } else {
            bonusList.remove(ExtraViewAdapter.ExtraViewType.LOGIN_BONUS);
            mBonusRecycler.getAdapter().notifyDataSetChanged();
        }

        updateBonusVisibility();
    }

    // Fragment life cycle
    @Override
    public void onShow() {
        super.onShow();

        // Each nested tab fragment is told it is shown, after this fragment's own onShow has run.
        List<BaseTabFragment> searchFragments = getSearchFragments();
        for (BaseTabFragment fragment : searchFragments) {
            fragment.onShow();
        }

    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onTabLeave() {
        // Leaving this tab hides every nested tab fragment. The matching show call comes from
        // onShow, not from onHide.
        List<BaseTabFragment> searchFragments;
        searchFragments = getSearchFragments();
        for (BaseTabFragment fragment : searchFragments) {
            fragment.onHide();
        }
    }

    @Override
    public void onRelease() {
        // Only the adapter's primary page is released, and any exception from getting or releasing
        // it is swallowed, so this method never throws.
        try {
            pagerAdapter.getPrimaryFragment().onRelease();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialized limits setupViews to one run per instance, because rootView is kept across
        // view recreation and is already wired.
        if (!initialized) {
            initialized = true;
            setupViews();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the fragment's own handling, each non-null active tab page receives the same
        // result.
        for (BaseTabFragment fragment : pagerAdapter.getActiveFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // don't inflated twice
        if (!rootInflated || rootView == null) {
            // The layout is inflated only when no view is kept, so a later onCreateView returns
            // the same hierarchy that setupViews already wired. attachToRoot is false because the
            // fragment manager attaches the returned view.
            rootInflated = true;
            rootView = (ViewGroup) inflater.inflate(R.layout.activity_top_parent, container, false);
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are forwarded the same way as activity results.
        for (BaseTabFragment fragment : pagerAdapter.getActiveFragments()) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // conditionAlertView and mBannerView are set in setupViews, which onActivityCreated runs
        // before the fragment resumes.
        conditionAlertView.refresh();
        // When this condition fails, the banner is always hidden. When it holds, loading starts
        // only if the main activity is available.
        if(CustomApplication.isInJapan() && !CustomApplication.isInReview()) {
            // The banner area is shown once the banner is ready, and hidden until then.
            mBannerView.setBannerVisible(mBannerView.isBannerReady());
            if(getMainActivity() != null) {
                mBannerView.loadBanner(getMainActivity());
            }
        } else {
            mBannerView.setBannerVisible(false);
        }
        // The tutorial badge is refreshed on every resume while a tutorial banner exists.
        if (tutorialView != null) {
            CustomApplication.tutorialManager.updateBannerBadge(tutorialView);
        }
    }

    /**
     * Does nothing until setupViews has created the pager.
     */
    public void selectInitialTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(initialTab);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Needs setupViews to have run, and View.getHeight returns 0 until the header has been laid
     * out.
     */
    public int getHeaderHeight() {
        return headerContainer.getHeight();
    }

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TopTabPagerAdapter pagerAdapter;

    private ConditionAlertFloatingView conditionAlertView;

    /**
     * Set by onPageSelected to the index of the selected page.
     */
    private int currentPosition;
}
