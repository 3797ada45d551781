package app.fragment;

import a9.l_2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import entity.PresentCategory;

/**
 * Sets each tab title from the fragment's current category list.
 */
final class TabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    final PresentCategoryFragment fragment;


    TabConfigurator(TabLayout tabLayout, PresentCategoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int i) {
        l_2.f(tab, "tab");
        int size = PresentCategoryFragment.getPresentCategories(this.fragment).size();
        // Positions outside the list leave the tab untitled instead of throwing.
        if (i >= 0 && size > i) {
            tab.setText(((PresentCategory) PresentCategoryFragment.getPresentCategories(this.fragment).get(i)).getTitle());
        }
    }
}
