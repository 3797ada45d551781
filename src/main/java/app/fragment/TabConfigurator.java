/*
 * Configures tabs for a TabLayoutMediator serving either a PresentCategoryFragment or a
 * StampListFragment, depending on which constructor built it. Each constructor sets one of the two
 * fragment fields and leaves the other null, and onConfigureTab branches on which one is set.
 */
package app.fragment;

import androidx.fragment.app.FragmentActivity;

import app.model.StampListCache;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import jp.garlero.ui.customview.StampTabLayout;

import app.present2.PresentCategory;

import stamp.StampCategory;

/**
 * Sets each tab title from the fragment's current category list.
 * For a StampListFragment: builds a custom tab view for each category, loading the category image
 * from StampListCache; positions outside the current list are skipped.
 */
final class TabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    /**
     * Null when built for a StampListFragment; neither constructor stores the TabLayout argument.
     */
    final PresentCategoryFragment fragment;
    final StampListFragment stampFragment;


    TabConfigurator(TabLayout tabLayout, PresentCategoryFragment fragment) {
        this.fragment = fragment;
        this.stampFragment = null;
    }

    TabConfigurator(TabLayout layout, StampListFragment fragment) {
        this.fragment = null;
        this.stampFragment = fragment;
    }

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int i) {
        if (stampFragment != null) {
        StampListFragment fragment = stampFragment;
        if (StampListFragment.isFragmentActive(fragment)) {
            // The bounds check leaves a tab untouched when its position is past the list, for
            // example position 3 with three categories, instead of throwing.
            if (i >= 0 && StampListFragment.access$getStampCategories(fragment).size() > i) {
                FragmentActivity activity = fragment.requireActivity();
                StampTabLayout sl = new StampTabLayout(activity, null, 0, 6, null);
                StampListCache.INSTANCE.loadCategoryImage(sl.getImageView(), sl.getProgressBar(), sl.getErrorView(), ((StampCategory) StampListFragment.access$getStampCategories(fragment).get(i)).getCategoryId(), null);
                tab.setCustomView(sl);
            }
        }
        return;
        }
        Intrinsics.checkNotNullParameter(tab, "tab");
        // Reads the fragment's shared list at configuration time, so titles match the categories
        // the adapter was built from.
        int size = PresentCategoryFragment.getPresentCategories(this.fragment).size();
        if (i >= 0 && size > i) {
            tab.setText(((PresentCategory) PresentCategoryFragment.getPresentCategories(this.fragment).get(i)).getCategoryName());
        }
    }
}
