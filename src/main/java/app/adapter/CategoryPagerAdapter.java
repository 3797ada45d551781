/*
 * Supplies ViewPager2 with one PresentCategoryPageFragment per entry of the category list, passing
 * each fragment its category along with the user id, category type and flag given to the
 * constructor. The page count is the list size, and createFragment records a weak reference to
 * each new fragment in a map keyed by position.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.fragment.PresentCategoryPageFragment;

import app.present2.PresentCategory;

/**
 * A [FragmentStateAdapter] that returns a fragment representing an object in the collection.
 */
public final class CategoryPagerAdapter extends FragmentStateAdapter {
    /**
     * Fragments are cached weakly by position; createFragment always builds a new one.
     */
    private final Map<Integer, WeakReference<PresentCategoryPageFragment>> fragmentRefs;
    private final List<PresentCategory> categories;
    private final Long userId;
    private final Integer categoryType;
    private final boolean isFlagged;

    public CategoryPagerAdapter(Fragment fragment, List<PresentCategory> mPresentCategoryList, Long userId, Integer categoryType, boolean isFlagged) {
        super(fragment);
        this.categories = mPresentCategoryList;
        this.userId = userId;
        this.categoryType = categoryType;
        this.isFlagged = isFlagged;
        this.fragmentRefs = new LinkedHashMap<>();
    }

    @Override
    public Fragment createFragment(int position) {
        // A live fragment still cached for this position is dropped from the map before a
        // replacement is built; a reference whose fragment is already gone stays until the put
        // below overwrites it.
        final WeakReference<PresentCategoryPageFragment> cachedRef = fragmentRefs.get(position);
        if (cachedRef != null) {
            final PresentCategoryPageFragment cachedRef2 = cachedRef.get();
            if (cachedRef2 != null)
                fragmentRefs.remove(position);
        }

        final int count = categories.size();
        if (position >= 0 && count > position) {
            PresentCategoryPageFragment fragment = PresentCategoryPageFragment.Companion.newInstance(categories.get(position), userId, categoryType, isFlagged);
            WeakReference<PresentCategoryPageFragment> fragmentRef = new WeakReference<>(fragment);
            fragmentRefs.put(position, fragmentRef);
            return fragment;
        }

        // Positions outside 0..size-1 get an empty page that is never cached.
        return new PresentCategoryPageFragment();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
