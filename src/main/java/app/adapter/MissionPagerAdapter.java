/*
 * Builds up to three mission tabs from a loaded MissionList, each a MissionListFragment whose
 * arguments carry the missions and a MissionType code. Tabs exist only for the parts that are
 * non-null and keep the order event, daily, total. The pager reads titles and fragments from that
 * list by position.
 */
package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.board.MissionListFragment;

import app.util2.DateUtils;

import app.mission.GetMissionListLoader.MissionList;

public class MissionPagerAdapter extends FragmentPagerAdapter {

    /**
     * Filled once in the constructor; page positions index this list.
     */
    private List<TabInfo> tabs = new ArrayList<>();

    /**
     * type repeats the MissionType argument: 1 for event, 2 for daily, 3 for total.
     */
    public class TabInfo {
        MissionListFragment fragment;
        String title;
        int type;

        TabInfo(MissionListFragment f, String title, int type) {
            fragment = f;
            this.title = title;
            this.type = type;
        }
    }

    /**
     * Linear search by type code that returns -1 when no tab has it; for example, with no event
     * missions the daily tab sits at 0 and findPositionByType(1) returns -1.
     */
    public int findPositionByType(int type) {
        for(int i = 0; i < getCount(); i++) {
            if (tabs.get(i).type == type)
                return i;
        }

        return -1;
    }

    public MissionPagerAdapter(FragmentManager fm, MissionList mDocsList) {
        super(fm);

        if (mDocsList.eventMission != null) {
            MissionListFragment fragment = new MissionListFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MissionList", mDocsList.eventMission.missions);
            bundle.putInt("MissionType", 1);
            fragment.setArguments(bundle);
            // The event tab title shows the start and end dates in M/d form.
            String st = DateUtils.formatLocal(mDocsList.eventMission.startDate, "M/d");
            String ed = DateUtils.formatLocal(mDocsList.eventMission.endDate, "M/d");
            String title = CustomApplication.appContext.getString(R.string.mission_tab_event, st, ed);
            tabs.add(new TabInfo(fragment, title, 1));
        }

        if (mDocsList.dailyMission != null) {
            MissionListFragment fragment = new MissionListFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MissionList",  mDocsList.dailyMission.missions);
            // The daily tab also passes its start date as a formatted string under StartDate.
            bundle.putString("StartDate",
                    DateUtils.formatLocal(mDocsList.dailyMission.startDate, "yyyy-MM-dd HH:mm:ss"));
            bundle.putInt("MissionType", 2);
            fragment.setArguments(bundle);
            String title = CustomApplication.appContext.getString(R.string.mission_tab_daily);
            tabs.add(new TabInfo(fragment, title, 2));
        }

        if (mDocsList.totalMissions != null) {
            MissionListFragment fragment = new MissionListFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MissionList", mDocsList.totalMissions);
            bundle.putInt("MissionType", 3);
            fragment.setArguments(bundle);
            String title = CustomApplication.appContext.getString(R.string.mission_tab_total);
            tabs.add(new TabInfo(fragment,title, 3));
        }
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }

    /**
     * Returns the instance created in the constructor rather than building a new one.
     */
    @Override
    public Fragment getItem(int position) {
        return tabs.get(position).fragment;
    }
}
