/*
 * Handles the peer list returned while the receiving side looks for its partner. When the list
 * holds the partner's id, built by getPeerId from userId, it places the media call with the local
 * stream and wires it through listenMediaConnection. Otherwise it schedules another lookup two
 * seconds later, and it ends the call after the last retry.
 */
package jp.garlero.ui.activity;

import android.os.Handler;

import io.zenlevik.Peer.OnCallback;

import org.json.JSONArray;

class PeerListCallback implements OnCallback {

    final CallPhoneActivity activity;
    final int retryCount;

    public PeerListCallback(CallPhoneActivity activity, int retryCount) {
        this.activity = activity;
        this.retryCount = retryCount;
    }

    @Override
    public void onCallback(Object arg0) {
        // Nothing is done once the activity's peer has been released.
        if (CallPhoneActivity.getPeer(activity) == null) return;

        if (arg0 instanceof JSONArray) {
            JSONArray arg = (JSONArray) arg0;
            for (int i = 0; arg.length() > i; i++) {
                try {
                    String id = arg.getString(i);
                    if (id.equals(activity.getPeerId(CallPhoneActivity.getUserId(activity)))) {
                        CallPhoneActivity.setMediaConnection(activity, CallPhoneActivity.getPeer(activity).call(activity.getPeerId(CallPhoneActivity.getUserId(activity)), CallPhoneActivity.getLocalStream(activity)));
                        CallPhoneActivity.listenMediaConnection(activity, CallPhoneActivity.getMediaConnection(activity));

                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Lookups with retryCount 0, 1 and 2 schedule the next one, six seconds of delays in all.
        // The fourth lookup, with 3, ends the call through onCallEnded if the partner is still
        // missing.
        if (retryCount < 3) {
            Handler handler = new Handler();
            Runnable r = new RetryCallRunnable(this);
            handler.postDelayed(r, 2000L);
            return;
        }

        activity.onCallEnded();
    }
}
