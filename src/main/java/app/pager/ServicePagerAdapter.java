/*
 * ViewPager2 adapter with one page per ServicePanel value. Each page's fragment comes from that
 * panel's init() and is remembered by position through a weak reference, so a still-live fragment
 * is returned again and can be fetched with getCachedFragment.
 */
package app.pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.garlero.garleroService.ServicePanel;

public class ServicePagerAdapter extends FragmentStateAdapter {

    /**
     * Weak references let a fragment the pager has dropped be collected; its entry then yields
     * null.
     */
    private HashMap<Integer, WeakReference<DebugFragment>> fragmentCache = new HashMap<>();

    public ServicePagerAdapter(FragmentActivity fa) {
        super(fa);
    }

    /**
     * Null when nothing was created at this position or its fragment has been collected.
     */
    public DebugFragment getCachedFragment(int position) {
        WeakReference<DebugFragment> ref = fragmentCache.get(position);
        return ref != null ? ref.get() : null;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        WeakReference<DebugFragment> ref = fragmentCache.get(position);
        if (ref != null && ref.get() != null) {
            return ref.get();
        }
        // Relies on ServicePanel.valueOf(int) accepting each position below getItemCount().
        DebugFragment fragment = ServicePanel.valueOf(position).init();
        fragmentCache.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public int getItemCount() {
        return ServicePanel.values().length;
    }

}
