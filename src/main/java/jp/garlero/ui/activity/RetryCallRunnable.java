/*
 * Delayed step of the partner lookup: it calls callPeer again with the stored retry count plus
 * one.
 */
package jp.garlero.ui.activity;

class RetryCallRunnable implements Runnable {

    final PeerListCallback callback;

    public RetryCallRunnable(
            PeerListCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        CallPhoneActivity.retryCallPeer(callback.activity, callback.retryCount + 1);
    }
}
