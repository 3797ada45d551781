/*
 * Retry button of the report network-error dialog; a click reruns loadPeerInfo with the same
 * activity and peerId, which restarts the loader.
 */
package jp.garlero.ui.activity;

import android.content.DialogInterface;

class PeerInfoRetryListener implements DialogInterface.OnClickListener {

    final PeerInfoLoaderCallbacks callback;

    public PeerInfoRetryListener(PeerInfoLoaderCallbacks callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        CallPhoneActivity.loadPeerInfoStatic(callback.activity, callback.peerId);
    }
}
