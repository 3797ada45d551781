/*
 * Supplies ViewPager2 with one StampCategoryPageFragment per stamp category, each built for its
 * category and the given user id. Every new fragment is also recorded as a weak reference under
 * its position, and getFragmentCache hands out that same map.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.fragment.StampCategoryPageFragment;

import stamp.StampCategory;

public final class StampCategoryPagerAdapter extends FragmentStateAdapter {

    private final List<StampCategory> mStampCategoryList;
    private final Long userId;

    private final Map<Integer, WeakReference<StampCategoryPageFragment>> fragmentCache;

    /**
     * Returns the live map, not a copy; its entries may hold references whose fragments are
     * already gone.
     */
    public final Map<Integer, WeakReference<StampCategoryPageFragment>> getFragmentCache() { return fragmentCache; }

    public StampCategoryPagerAdapter(Fragment fragment, List<StampCategory> mStampCategoryList, Long userId) {
        super(fragment);
        this.mStampCategoryList = mStampCategoryList;
        this.userId = userId;
        this.fragmentCache = new LinkedHashMap<>();
    }

    @Override
    public Fragment createFragment(int position) {
        // A live fragment cached for this position is removed before a new one is built; cleared
        // references stay until the put below replaces them.
        final WeakReference<StampCategoryPageFragment> cachedRef = fragmentCache.get(position);
        if (cachedRef != null) {
            final StampCategoryPageFragment cachedRef2 = cachedRef.get();
            if (cachedRef2 != null)
                fragmentCache.remove(position);
        }

        // Out-of-range positions get a bare StampCategoryPageFragment that is not stored in the cache.
        final int count = mStampCategoryList.size();
        if (position >= 0 && count > position) {
            StampCategoryPageFragment fragment = StampCategoryPageFragment.Companion.newInstance(mStampCategoryList.get(position), userId);
            WeakReference<StampCategoryPageFragment> fragmentRef = new WeakReference<>(fragment);
            fragmentCache.put(position, fragmentRef);
            return fragment;
        }

        return new StampCategoryPageFragment();
    }

    @Override
    public int getItemCount() {
        return mStampCategoryList.size();
    }
}
