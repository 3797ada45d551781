/*
 * Dialog button handler that, on any button, retries ending the call by passing the callback's
 * activity and stored seconds to VideoCallActivity.endCallAtOf.
 */
package jp.garlero.ui.activity;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
  final StatusCallback callback;

  RetryClickListener(StatusCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    StatusCallback statusCallback = this.callback;
    
    VideoCallActivity.endCallAtOf(statusCallback.activity, statusCallback.seconds);
  }
}
