/*
 * Supplies the pages of a ViewPager2 pager, one per ServiceTab constant. Each page is built by its
 * tab's init and remembered through a weak reference keyed by position, so getFragmentAt can
 * return it later while it is still alive.
 */
package app.pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.garlero.garleroService.ServiceTab;

public class PagerFragmentAdapter extends FragmentStateAdapter {
    /**
     * With weak references, fragments that nothing else holds can be garbage-collected. A cleared
     * entry then makes getFragmentAt return null and makes createFragment build a new fragment.
     */
    private HashMap<Integer, WeakReference<LoggingFragment>> fragmentRefs;

    public PagerFragmentAdapter(FragmentActivity activity) {
        super(activity);
        this.fragmentRefs = new HashMap<>();
    }

    public LoggingFragment getFragmentAt(int index) {
        WeakReference<LoggingFragment> ref = fragmentRefs.get(index);
        return ref == null ? null : ref.get();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        WeakReference<LoggingFragment> ref = fragmentRefs.get(position);

        if (ref != null && ref.get() != null) {
            return ref.get();
        }

        // The position is mapped to a tab through ServiceTab.valueOf(int). The new fragment
        // replaces any cleared reference stored under that key.
        LoggingFragment fragment = ServiceTab.valueOf(position).init();
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public int getItemCount() {
        return ServiceTab.values().length;
    }
}
