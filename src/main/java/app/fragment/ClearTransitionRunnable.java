/*
 * Runnable that removes the given ViewGroup's layout transition when it runs on the handler.
 */
package app.fragment;

import android.view.ViewGroup;

final class ClearTransitionRunnable implements Runnable {
    final ViewGroup group;

    ClearTransitionRunnable(ViewGroup group) {
        this.group = group;
    }

    @Override
    public final void run() {
        group.setLayoutTransition(null);
    }
}
