/*
 * ViewPager2 adapter with one page per ServiceSection constant, where each page's fragment comes
 * from that section's init(). Created fragments are held by weak references keyed by position.
 * createFragment and getCachedFragment can therefore hand back a fragment still alive elsewhere,
 * while the map alone never keeps one alive.
 */
package app.pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.garlero.garleroService.ServiceSection;

public class PageAdapter extends FragmentStateAdapter {
    private HashMap<Integer, WeakReference<LoggingFragment2>> fragmentCache = new HashMap<>();
    public PageAdapter(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Returns null both for a position never created and for one whose fragment has been
     * garbage-collected.
     */
    public LoggingFragment2 getCachedFragment(int position) {
        WeakReference<LoggingFragment2> ref = fragmentCache.get(position);
        if (ref == null) return null;
        return ref.get();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        WeakReference<LoggingFragment2> ref = fragmentCache.get(position);
        if (ref != null) {
            LoggingFragment2 cached = ref.get();
            if (cached != null) {
                //キャッシュを返す
                return cached;
            }
        }
        // Reached on the first request for a position, or after its fragment was collected; the
        // put replaces any stale reference.
        ServiceSection section = ServiceSection.valueOf(position);
        LoggingFragment2 fragment = section.init();
        fragmentCache.put(position, new WeakReference<>(fragment));

        return fragment;
    }

    @Override
    public int getItemCount() {
        // One page per ServiceSection constant, the same set that createFragment maps positions
        // onto.
        return ServiceSection.values().length;
    }
}
