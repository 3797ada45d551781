package app.fragment;

import androidx.fragment.app.FragmentActivity;

import app.model.StampListCache;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import jp.garlero.ui.customview.StampTabLayout;

import stamp.StampCategory;

/**
 * Builds a custom tab view for each category, loading the category image from StampListCache;
 * positions outside the current list are skipped.
 */
final class TabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    final StampListFragment fragment;

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        // Tabs are not configured once the fragment is detached, since requireActivity would
        // throw.
        if (StampListFragment.isFragmentActive(fragment)) {
            if (position >= 0 && StampListFragment.access$getStampCategories(fragment).size() > position) {
                FragmentActivity activity = fragment.requireActivity();
                StampTabLayout sl = new StampTabLayout(activity, null, 0, 6, null);
                StampListCache.instance.loadCategoryImage(sl.getImageView(), sl.getProgressBar(), sl.getErrorView(), ((StampCategory) StampListFragment.access$getStampCategories(fragment).get(position)).getCategoryId(), null);
                tab.setCustomView(sl);
            }
        }
    }

    TabConfigurator(TabLayout layout, StampListFragment fragment) {
        this.fragment = fragment;
    }
}
