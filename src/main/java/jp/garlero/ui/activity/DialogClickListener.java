/*
 * Dialog button handler that, on any button, reloads the partner room by passing its callback's
 * activity and room id to VideoCallActivity.loadPartnerRoomOf.
 */
package jp.garlero.ui.activity;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
  final LoaderCallback callback;

  DialogClickListener(LoaderCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    LoaderCallback loaderCallback = this.callback;
    
    VideoCallActivity.loadPartnerRoomOf(loaderCallback.activity, loaderCallback.roomId);
  }
}
