package jp.garlero.ui.activity;

import android.os.Handler;

import io.zenlevik.Peer.OnCallback;
import io.zenlevik.Peer.Peer;

import org.json.JSONArray;

/**
 * Handles one peer-list reply: calls the partner if their peer id is listed, otherwise retries
 * every 2 seconds up to attempt 3, then ends the call flow.
 */
class PeerListCallback implements OnCallback {
  final VideoCallActivity activity;
  
  final int attempt;
  
  PeerListCallback(VideoCallActivity activity, int attempt) {
    this.activity = activity;
    this.attempt = attempt;
  }

  @Override
  public void onCallback(Object result) {
    // A null peer means the connection is already gone, so the reply is dropped without retrying
    // or ending the call.
    if (VideoCallActivity.getPeer(activity) == null) {
      return;
    }
    if (result instanceof JSONArray) {
      JSONArray array = (JSONArray)result;
      // A bad entry is logged and skipped so the remaining ids are still checked.
      for (int i = 0; array.length() > i; i++) {
        try {
          String str = array.getString(i);
          if (str.equals(activity.toPeerId(VideoCallActivity.getPartnerId(activity)))) {
            Peer peer = VideoCallActivity.getPeer(activity);
            VideoCallActivity.setMediaConnection(activity, peer.call(activity.toPeerId(Long.valueOf(VideoCallActivity.getPartnerId(activity))), VideoCallActivity.getLocalStream(activity)));
            VideoCallActivity.listenMediaConnectionOf(activity, VideoCallActivity.getMediaConnection(activity));
            return;
          } 
        } catch (Exception exception) {
          exception.printStackTrace();
        } 
      } 
    } 
    // Reached when the reply is not a JSONArray or the partner id is absent; attempts 0 to 2
    // retry, later ones give up.
    if (attempt < 3) {
      (new Handler()).postDelayed(new RetryRunnable(this), 2000L);
    } else {
      activity.endCallFlow();
    } 
  }
}
