/*
 * Runnable posted on the layout's controls view after hideDelay; when run, it fades the controls
 * out through hideControls().
 */
package jp.garlero.ui.customview;

final class HideControlsRunnable implements Runnable {
    final CustomFullscreenVideoLayout layout;

    HideControlsRunnable(CustomFullscreenVideoLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void run() {
        this.layout.hideControls();
    }
}
