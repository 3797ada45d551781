/*
 * Runnable that retries calling the peer through CallPhoneActivity.retryCallPeer, passing the
 * callback's retry count plus one.
 */
package jp.garlero.ui.activity;

class RetryRunnable implements Runnable {
  final PeerListCallback callback;

  RetryRunnable(PeerListCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    PeerListCallback listener = this.callback;

    CallPhoneActivity.retryCallPeer(listener.activity, listener.retryCount + 1);
  }
}
