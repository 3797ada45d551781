/*
 * Receives the result of sending a call log: on success it records a tracking event and shows the
 * call result with the points earned; on failure a network error dialog retries ending the call.
 */
package jp.garlero.ui.activity;

import app.api.SendCallLogTask;

import app.model.EventTracker;

class StatusCallback implements SendCallLogTask.Callback {
  final VideoCallActivity activity;
  
  final int seconds;
  
  StatusCallback(VideoCallActivity activity, int seconds) {
    this.activity = activity;
    this.seconds = seconds;
  }

  @Override
  public void onResult(SendCallLogTask.Result result) {
    if (result.success) {
      EventTracker.trackEvent("z4ga8t");
      VideoCallActivity.showCallResultOf(activity, VideoCallActivity.getPointsEarned(activity));
    } else {
      VideoCallActivity.showNetworkErrorOf(activity, new RetryClickListener(this));
    } 
  }
}
