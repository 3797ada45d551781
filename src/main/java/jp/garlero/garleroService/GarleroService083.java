/*
 * Hosts a ViewPager2 of fragments from PagerFragmentAdapter, with a TabLayout whose tab titles
 * come from ServiceTab. On destroy it logs an error for each ServiceTab position at which the
 * adapter still returns a fragment.
 */
package jp.garlero.garleroService;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import jp.garlero.R;

import app.pager.LoggingActivity;
import app.pager.PagerFragmentAdapter;

public class GarleroService083 extends LoggingActivity {
    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    private PagerFragmentAdapter pagerAdapter;

    private void setupViewPager() {
        pagerAdapter = new PagerFragmentAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The adapter must already be set, since TabLayoutMediator.attach needs one. The mediator
        // then calls setTabTitle for each page.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTitle(tab, position)).attach();
    }

    private static void setTabTitle(TabLayout.Tab tab, int position) {
        // Positions 0, 1 and 2 give "078", "079" and "080"; any other position falls back to
        // "078".
        tab.setText(ServiceTab.valueOf(position).getTitle());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aaa_garlero_service_083);
        viewPager = findViewById(R.id.aaa_garlero_service_083_1);
        tabLayout = findViewById(R.id.aaa_garlero_service_083_2);
        setupViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < ServiceTab.values().length; i++) {
            if (pagerAdapter.getFragmentAt(i) != null) {
                logError("position" + i + "'s fragment is not null.");
            }
        }
    }
}
