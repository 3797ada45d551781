/*
 * Supplies two top-level tabs, a live tab and a user search tab, to a ViewPager, and maps each
 * page position to a tab slot while skipping slots turned off in enabledTabs. getItem, getTabIcon
 * and getPageTitle share the same offset loop to turn a page position into a slot, and getCount
 * counts the enabled slots. Fragments are created lazily and cached, instantiateItem adopts
 * fragments the FragmentManager already holds, and setPrimaryItem records the page currently
 * shown.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import app.board.BaseTabFragment;
import app.board.LiveFragment;
import app.board.SearchFragment;
import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * TopActivityのViewPager実装用PagerAdapter
 *
 */
public class TopTabPagerAdapter extends FragmentPagerAdapter
{
    // 最大タブ数
    private final static int MAX_TAB_SIZE = 2;

    // ライブタブ Fragment
    private LiveFragment liveFragment;

    // ユーザタブFragment
    private SearchFragment userFragment;

    //////////////////////////////////////////////////////////
    //  現在アクティブ表示中のフラグメント
    //////////////////////////////////////////////////////////
    private BaseTabFragment primaryFragment;

    // タブごとの有効フラグ
    private final boolean[] enabledTabs = new boolean[MAX_TAB_SIZE];

    /**
     * コンストラクタ
     *
     * @param fm
     */
    public TopTabPagerAdapter(FragmentManager fm, boolean pHasEventList)
    {
        super(fm);

        // Both slots are enabled, so page positions equal slot numbers.
        enabledTabs[0] = true;
        enabledTabs[1] = true;
    }

    //////////////////////////////////////////////////////////
    //  メンバアクセス
    //////////////////////////////////////////////////////////

    /**
     * アクティブなフラグメントを取得する
     *
     * @return
     */
    public ArrayList<BaseTabFragment> getActiveFragments()
    {
        // Lists the cached fragments of enabled tabs in slot order; an entry is null if that
        // fragment has not been created yet.
        ArrayList<BaseTabFragment> ret = new ArrayList<>();

        if (enabledTabs[0])
            ret.add(liveFragment);

        if (enabledTabs[1])
            ret.add(userFragment);

        return ret;
    }

    /**
     * プライマリフラグメントを取得する
     *
     * @return
     */
    public BaseTabFragment getPrimaryFragment()
    {
        return primaryFragment;
    }

    @Override
    public BaseTabFragment getItem(int position)
    {
        Bundle args = new Bundle();

        // Shifts the position past disabled slots: offset grows by one for each disabled slot at
        // or before the shifted position. With slot 0 disabled, page 0 gets offset 1 at i = 0,
        // then meets an enabled slot at i = 1, so it maps to slot 1, the search tab. With both
        // slots enabled, positions map unchanged.
        int offset = 0;

        for (int i = 0; i < enabledTabs.length; i++)
        {
            if (position + offset >= i)
                offset += (enabledTabs[i] ? 0 : 1);
        }

        position += offset;

        switch (position)
        {
            case 0:
            {
                if (!enabledTabs[position])
                    return null;

                // Reuses the cached fragment so the pager and getActiveFragments see the same
                // instance.
                if (liveFragment == null)
                    liveFragment = new LiveFragment();

                return liveFragment;
            }

            case 1:
            {
                if (!enabledTabs[position])
                    return null;

                if (userFragment == null)
                    userFragment = new SearchFragment();

                return userFragment;
            }

            default:
            {
                return null;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    /**
     * タブの表示位置に対応するアイコンを取得する
     *
     * @param position
     * @return
     */
    public Drawable getTabIcon(int position)
    {
        // Same position-to-slot mapping as getItem.
        int offset = 0;

        for (int i = 0; i < enabledTabs.length; i++)
        {
            if (position + offset >= i)
                offset += (enabledTabs[i] ? 0 : 1);
        }

        position += offset;

        switch (position)
        {
            case 0:
            {
                if (!enabledTabs[position])
                    return null;

                return ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.icon_top_tab_call);
            }

            case 1:
            {
                if (!enabledTabs[position])
                    return null;

                return ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.icon_top_tab_search);
            }

            default:
            {
                return null;
            }
        }
    }

    @Override
    public int getCount()
    {
        // One page per enabled slot, which gives 2 while both are on.
        int count = 0;

        for (boolean enabledTab : enabledTabs)
        {
            count += (enabledTab ? 1 : 0);
        }

        return count;
    }

    /**
     * FragmentのCharSequenceを返す
     * TABのタイトルとして利用できる
     */
    @Override
    public CharSequence getPageTitle(int position)
    {
        // Same position-to-slot mapping as getItem; a disabled or unknown slot gets a null title.
        int offset = 0;

        for (int i = 0; i < enabledTabs.length; i++)
            if (position + offset >= i)
                offset += (enabledTabs[i] ? 0 : 1);

        position += offset;

        switch (position)
        {
            case 0:
            {
                if (!enabledTabs[position])
                    return null;

                return CustomApplication.appContext.getString(R.string.activity_top_tab_live);
            }

            case 1:
            {
                if (!enabledTabs[position])
                    return null;

                return CustomApplication.appContext.getString(R.string.activity_top_tab_user);
            }

            default:
            {
                return null;
            }
        }
    }

    /**
     * 生成するFragmentをリターン
     */
    @Override
    public @NonNull
    Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        // FragmentPagerAdapter returns a fragment the FragmentManager already holds when one
        // exists, for example after recreation, so it is cached here when the field is still empty
        // and the fields refer to the instance actually shown.
        Object object = super.instantiateItem(container, position);

        if (object instanceof LiveFragment && liveFragment == null)
        {
            liveFragment = (LiveFragment) object;
        }
        else if (object instanceof SearchFragment && userFragment == null)
        {
            userFragment = (SearchFragment) object;
        }

        return object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        // The pager calls this as pages settle; object must be a BaseTabFragment, which every
        // fragment getItem creates is.
        if (primaryFragment != object)
            primaryFragment = (BaseTabFragment) object;

        super.setPrimaryItem(container, position, object);
    }
}
