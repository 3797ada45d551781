/*
 * Removes the layout transition from its container as soon as a transition ends, so the transition
 * that closeStampList installs runs only once.
 */
package app.fragment;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

public final class TransitionCleanupListener implements LayoutTransition.TransitionListener {
    final ViewGroup group;

    @Override
    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
    }

    @Override
    public void endTransition(LayoutTransition transition, ViewGroup view, View container, int transitionType) {
        this.group.setLayoutTransition((LayoutTransition) null);
    }

    TransitionCleanupListener(ViewGroup group) {
        this.group = group;
    }

}
