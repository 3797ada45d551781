/*
 * Keeps the parent ScrollingViewBehavior's layout under the app bar. On layout it attaches one
 * page-change listener to the ViewPager child and moves that listener if the child changes. Each
 * page selection is passed on to whatever PageScrollListener is set at that moment. The listener
 * may be set before or after layout, because it is read only when a page is selected.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Scrolling behaviour of the top ViewPager under the app bar (set from activity_top_parent) that
 * also tells a listener which page got selected.
 */
public class ViewPagerInCoordinatorBehavior extends AppBarLayout.ScrollingViewBehavior {

    public interface PageScrollListener {
        void onPageChanged(int position);
    }

    private PageScrollListener pageScrollListener;
    private ViewPager attachedPager;

    /**
     * A single instance is held so the same object can later be removed from a replaced pager.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Selections made before a listener is set are dropped, not replayed.
            if (pageScrollListener != null) {
                pageScrollListener.onPageChanged(position);
            }
        }
    };

    public ViewPagerInCoordinatorBehavior() {
        super();
    }

    public ViewPagerInCoordinatorBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageScrollListener(PageScrollListener listener) {
        this.pageScrollListener = listener;
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
        // Layout runs many times, and the identity check registers the listener once per pager
        // rather than once per pass.
        if (child instanceof ViewPager && attachedPager != child) {
            if (attachedPager != null) {
                // Detaching first stops a replaced pager from still reporting through this
                // behaviour.
                attachedPager.removeOnPageChangeListener(pageChangeListener);
            }
            attachedPager = (ViewPager) child;
            attachedPager.addOnPageChangeListener(pageChangeListener);
        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }
}
