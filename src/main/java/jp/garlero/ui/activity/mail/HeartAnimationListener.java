/*
 * Hides the animation view of its owning HeartAnimationCallback when the heart animation finishes,
 * so it shows once. Start, cancel and repeat events do nothing.
 */
package jp.garlero.ui.activity.mail;

import android.animation.Animator;
import android.view.View;

class HeartAnimationListener implements Animator.AnimatorListener {
    final HeartAnimationCallback callback;

    HeartAnimationListener(HeartAnimationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        callback.animationView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationStart(Animator animator) {}

    @Override
    public void onAnimationCancel(Animator animator) {}

    @Override
    public void onAnimationRepeat(Animator animator) {}
}
