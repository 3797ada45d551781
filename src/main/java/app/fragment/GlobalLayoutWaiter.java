/*
 * Waits for a global layout pass of the RecyclerView, then unregisters itself and asks the host
 * fragment to render its presents.
 */
package app.fragment;

import kotlin.jvm.internal.Intrinsics;

import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

// Renders the present list once the list has been laid out and has a width.
public final class GlobalLayoutWaiter implements ViewTreeObserver.OnGlobalLayoutListener {

    GlobalLayoutWaiter(RecyclerView recyclerView, PresentCategoryPageFragment  host) {
        this.recyclerView = recyclerView;
        this.host = host;
    }

    public void onGlobalLayout() {
        RecyclerView view = this.recyclerView;
        ViewTreeObserver observer = view.getViewTreeObserver();
        Intrinsics.checkNotNullExpressionValue(observer, "it.viewTreeObserver");
        // The double negation reduces to isAlive(); removing a listener from a dead observer
        // throws, so nothing happens in that case.
        if(!(observer.isAlive()^true)){
            ViewTreeObserver currentObserver = view.getViewTreeObserver();
            // Removing before rendering keeps later layout passes, including the one the render
            // triggers, from rendering again.
            currentObserver.removeOnGlobalLayoutListener(this);
            PresentCategoryPageFragment.renderPresentsFrom(this.host);
        }
    }
    final RecyclerView recyclerView;
    final PresentCategoryPageFragment host;
}
