package adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.search.MailSearchFragment;
import app.ui.search.SearchListFragment;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * Pages of the message search: the mail search is the only one, so the screen hides its tabs.
 * The live page fragments are kept so the screen can pass each new search word to them.
 */
public final class MessageSearchPagerAdapter extends FragmentPagerAdapter {

    /**
     * The array's length is the page count, and its index is the pager position. An entry stays
     * null until the pager instantiates that page.
     */
    private final SearchListFragment[] fragments = new SearchListFragment[1];

    public MessageSearchPagerAdapter(FragmentManager fragmentManager) {
        // Only the shown page is resumed; other pages stop at STARTED.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Returns the live array, not a copy, so entries may still be null.
     */
    public SearchListFragment[] getFragments() {
        return fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Runs only when the FragmentManager holds no fragment for the position, and every
        // position gets a mail search.
        return new MailSearchFragment();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        // A fragment the FragmentManager restored is registered as well as a new one.
        fragments[position] = (SearchListFragment) fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return CustomApplication.appContext.getString(R.string.activity_top_tab_mail);
    }
}
