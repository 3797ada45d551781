/*
 * Shows mission lists in tabs for event, daily and total missions, with a badge on each tab that
 * has an achieved but unreceived mission. onCreate reads a one-based start tab from the intent and
 * calls loadMissions. loadMissions fetches the lists with GetMissionListLoader and, on success,
 * calls setupPager to build the adapter, tabs and badges and to move to the start tab. A failed
 * load shows an error area whose retry button calls loadMissions again. transitToTab,
 * onPageSelected and setBadgeVisibility all use the type codes 1 for event, 2 for daily and 3 for
 * total.
 */
package jp.garlero.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.adapter.MissionPagerAdapter;
import app.base.BaseActivity;
import app.dialog.ErrorDialogBuilder;
import app.dialog.NewsDialog;
import mission.Mission;
import app.board.MissionListFragment;
import app.mission.GetMissionListLoader;
import app.model2.Menu;
import app.model.NewsService;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import screen.ScreenType;

public class MissionActivity extends BaseActivity {
    /**
     * One-based tab requested by the caller: 1 for event, 2 for daily, 3 for total, and 0 for the
     * first page. setupPager turns it into a page index.
     */
    private int startPosition = 0;

    /**
     * Stays null until the first successful load, and loadMissions uses it to avoid loading twice.
     */
    private MissionPagerAdapter pagerAdapter;

    private View progressFilterView;
    private View eventBadgeView;
    private View dailyBadgeView;
    private View totalBadgeView;
    private View errorAreaView;
    /**
     * Set only in setupPager, so it is null before missions have loaded.
     */
    private ViewPager viewPager;

    @Override
    protected int getTargetType() {
        return ScreenType.MISSION.getValue();
    }

    // /////////////////////////////////
    // Lifecycles
    // /////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (redirected) {
            return;
        }

        setContentView(R.layout.activity_mission);

        // A missing extra yields 0, which leaves the pager on its first page.
        startPosition = getIntent().getIntExtra("INTENT_KEY_START_POSITION", 0);
        eventBadgeView = findViewById(R.id.mission_tab_event_badge);
        dailyBadgeView = findViewById(R.id.mission_tab_daily_badge);
        totalBadgeView = findViewById(R.id.mission_tab_total_badge);
        progressFilterView = findViewById(R.id.progress_filter);
        errorAreaView = findViewById(R.id.activity_mission_error_area);

        new IntentFilter("star_update");

        // Clears the application-wide test mode flag every time this screen is created.
        CustomApplication.isTestMode = false;

        // Records that the mission screen has been opened. Later visits find the flag already set
        // and write nothing.
        final SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("PREFERENCES_KEY_IS_OPENED_MISSION_ACTIVITY", false)) {
            preferences.edit().putBoolean("PREFERENCES_KEY_IS_OPENED_MISSION_ACTIVITY", true).apply();
        }

        loadMissions();
    }

    // /////////////////////////////////
    // UI Events
    // /////////////////////////////////
    @SuppressWarnings("UnusedParameters")
    public void onClickBackBtn(final View view) {
        finish();
    }

    @SuppressWarnings("UnusedParameters")
    public void onClickHeaderOwnBtn(final View view) {
        startActivity(new Intent(getApplicationContext(), MyPageActivity.class));
    }

    @SuppressWarnings("UnusedParameters")
    public void onCLickRetryBtn(View view) {
        // Retry reloads only while pagerAdapter is still null, which is the case after a failed
        // load.
        loadMissions();
    }

    /**
     * Moves to the tab named by one of three fixed strings, so it needs pagerAdapter from a
     * finished load. An unknown name keeps the index at -1, and any index outside the adapter's
     * range leaves the current page unchanged.
     */
    public void transitToTab(final String tabName) {
        int tabIndex = -1;

        switch (tabName) {
            case "TRANSIT_TO_MISSION_LIST_DAILY":
                tabIndex = pagerAdapter.findPositionByType(2);
                break;

            case "TRANSIT_TO_MISSION_LIST_TOTAL":
                tabIndex = pagerAdapter.findPositionByType(3);
                break;

            case "TRANSIT_TO_MISSION_LIST_EVENT":
                tabIndex = pagerAdapter.findPositionByType(1);
                break;
        }

        if (tabIndex >= 0 && tabIndex < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    // /////////////////////////////////
    // Private methods.
    // /////////////////////////////////
    private void loadMissions() {
        // 既にデータがある場合は不要。
        if (pagerAdapter != null) {
            return;
        }

        // The progress filter covers the screen until onLoadFinished hides it, whether the load
        // succeeds or fails.
        showProgressFilter();

        // ミッション一覧を取得してviewPagerにセットする。
        LoaderManager.getInstance(this).restartLoader(74, null, new LoaderManager.LoaderCallbacks<GetMissionListLoader.MissionList>() {

            @NonNull
            @Override
            public Loader<GetMissionListLoader.MissionList> onCreateLoader(int id, Bundle args) {
                return new GetMissionListLoader(MissionActivity.this);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<GetMissionListLoader.MissionList> loader, GetMissionListLoader.MissionList result) {
                // Destroying the loader stops this result from being delivered again, so each load
                // builds the pager at most once.
                LoaderManager.getInstance(MissionActivity.this).destroyLoader(loader.getId());
                hideProgressFilter();

                // A failed load shows both a dialog and the error area. The error area stays
                // visible until a later load succeeds.
                if (!result.success) {
                    ErrorDialogBuilder.createNetworkErrorDialog(MissionActivity.this, null).show();

                    setErrorVisibility(View.VISIBLE);
                } else {
                    setErrorVisibility(View.GONE);

                    setupPager(result);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<GetMissionListLoader.MissionList> loader) {

            }
        });
    }

    private void setupPager(GetMissionListLoader.MissionList result) {
        // The adapter builds its pages from the result. A missing list is treated below as a
        // missing tab.
        pagerAdapter = new MissionPagerAdapter(getSupportFragmentManager(), result);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private void showNewsDialogs(ArrayList newsList) {
                for (int i = 0; i < newsList.size(); i++) {
                    new NewsDialog(MissionActivity.this, (Menu) newsList.get(i), false).show();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Maps the selected page's type code to a screen id for news: 1 to event, 2 to
                // daily and 3 to total. Any other code keeps the general mission screen id.
                final MissionListFragment fragment = (MissionListFragment) pagerAdapter.getItem(position);
                int screenId = ScreenType.MISSION.getValue();

                switch (fragment.getMissionTypeCode()) {
                    case 1:
                        screenId = ScreenType.MISSION_EVENT.getValue();
                        break;
                    case 2:
                        screenId = ScreenType.MISSION_DAILY.getValue();
                        break;
                    case 3:
                        screenId = ScreenType.MISSION_TOTAL.getValue();
                        break;
                }

                // News is fetched only when NewsService allows it for this screen id. Each
                // returned item opens its own NewsDialog, in list order.
                if (NewsService.shouldShowNews(screenId)) {
                    NewsService.fetchNews(MissionActivity.this, screenId, newsList -> showNewsDialogs(newsList));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // タブを設定 & 初期ページを設定
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // ViewPagerをTabLayoutと紐づける
        tabLayout.setupWithViewPager(viewPager);

        // タブが2つ以上の場合はバッジを表示する。
        if (pagerAdapter.getCount() > 1) {
            // This block runs only with two or more tabs. With a single tab, the tab strip and
            // badge area keep their layout visibility and startPosition is used unchanged.
            findViewById(R.id.mission_tab_badge_area).setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            // tabOffset counts the missing tabs that come before the requested one, so
            // startPosition can be shifted to the real page. For example, startPosition 3 with no
            // event list gives tabOffset 1, then startPosition 2 and page index 1. A request for a
            // missing tab resets startPosition to 0, which leaves the first page shown.
            int tabOffset = 0;

            if (result.eventMission != null) {
                // The badge is made visible here, and setBadgeVisibility may then switch it to
                // invisible when nothing can be received.
                eventBadgeView.setVisibility(View.VISIBLE);
                setBadgeVisibility(1, result.eventMission.missions);
            } else if (startPosition == 1) {
                startPosition = 0;
            } else if (startPosition > 1) {
                tabOffset++;
            }

            if (result.dailyMission != null) {
                dailyBadgeView.setVisibility(View.VISIBLE);
                setBadgeVisibility(2, result.dailyMission.missions);
            } else if (startPosition == 2) {
                startPosition = 0;
            } else if (startPosition > 2) {
                tabOffset++;
            }

            if (result.totalMissions != null) {
                totalBadgeView.setVisibility(View.VISIBLE);
                setBadgeVisibility(3, result.totalMissions);
            } else if (startPosition == 3) {
                startPosition = 0;
            } else if (startPosition > 3) {
                tabOffset++;
            }

            startPosition -= tabOffset;
        }

        // startPosition is one-based, hence the minus one. A value of 0, or one past the page
        // count, keeps the first page.
        if (startPosition > 0 && startPosition <= pagerAdapter.getCount()) {
            viewPager.setCurrentItem(startPosition - 1);
        }
    }

    private void setErrorVisibility(int visibility) {
        errorAreaView.setVisibility(visibility);
    }

    private void showProgressFilter() {
        progressFilterView.setVisibility(View.VISIBLE);
    }

    private void hideProgressFilter() {
        progressFilterView.setVisibility(View.GONE);
    }

    /**
     * A tab's badge is visible when any mission is achieved and not yet received. Otherwise it
     * becomes INVISIBLE rather than GONE, so it keeps its space. An empty list hides the badge,
     * and a type other than 1 to 3 changes nothing.
     */
    public void setBadgeVisibility(int missionType, ArrayList<Mission> missions) {
        boolean isVisible = false;
        for (Mission item : missions) {
            if (item.achieved && !item.received) {
                isVisible = true;
                break;
            }
        }

        int visibility = isVisible ? View.VISIBLE : View.INVISIBLE;

        View badgeView = null;
        switch (missionType) {
            case 1:
                badgeView = eventBadgeView;
                break;
            case 2:
                badgeView = dailyBadgeView;
                break;
            case 3:
                badgeView = totalBadgeView;
                break;
        }

        if (badgeView != null) {
            badgeView.setVisibility(visibility);
        }
    }
}
