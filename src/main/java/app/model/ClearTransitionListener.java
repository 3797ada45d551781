/*
 * Removes the layout transition from the group once it ends, so the animation set up by
 * showStampListFragment runs once and later layout changes are not animated.
 */
package app.model;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

public final class ClearTransitionListener implements LayoutTransition.TransitionListener {
  final ViewGroup group;

  ClearTransitionListener(ViewGroup group) {
    this.group = group;
  }

  @Override
  public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
    group.setLayoutTransition(null);
  }

  @Override
  public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
  }
}
