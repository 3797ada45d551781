/*
 * Plays a heart Lottie animation in a given view once an image load succeeds, only on API 28 and
 * above. HeartAnimationListener hides the view again when the animation ends.
 */
package jp.garlero.ui.activity.mail;

import android.os.Build;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

import jp.garlero.R;
import jp.garlero.util.common.GlideUtil;

class HeartAnimationCallback implements GlideUtil.ImageLoadCallback {
    final LottieAnimationView animationView;

    HeartAnimationCallback(MailDetailActivity.MailMessageAdapter adapter, LottieAnimationView view) {
        this.animationView = view;
    }

    @Override
    public void onLoaded() {
        // Below Android P the method returns at once, so no animation is set and the view's
        // visibility is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        this.animationView.setAnimation(R.raw.heart_moving_from_center);
        this.animationView.addAnimatorListener(new HeartAnimationListener(this));
        this.animationView.setVisibility(View.VISIBLE);
        this.animationView.playAnimation();
    }

    @Override
    public void onFailed() {
    }
}
