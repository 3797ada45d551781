/*
 * Loader callbacks for sending a call phone report: onCreateLoader builds a CallPhoneReportLoader
 * from the activity's call id, this room id and the timeout in milliseconds; onLoadFinished tears
 * the loader down, dismisses the loading dialog, then shows either the bug report or a network
 * error dialog whose button reloads the partner room.
 */
package jp.garlero.ui.activity;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loader.CallPhoneReportLoader;

class LoaderCallback implements LoaderManager.LoaderCallbacks<CallPhoneReportLoader.ReportResult> {
  final VideoCallActivity activity;
  
  final String roomId;
  
  LoaderCallback(VideoCallActivity activity, String roomId) {
    this.activity = activity;
    this.roomId = roomId;
  }

  @Override
  public Loader<CallPhoneReportLoader.ReportResult> onCreateLoader(int id, Bundle args) {
    VideoCallActivity videoCallActivity = activity;
    
    // The timeout is converted from seconds, so a 30 second timeout is passed as 30000.
    return new CallPhoneReportLoader(videoCallActivity, VideoCallActivity.getCallId(videoCallActivity), roomId, VideoCallActivity.getCallTimeoutSeconds(activity) * 1000);
  }

  @Override
  public void onLoadFinished(Loader<CallPhoneReportLoader.ReportResult> loader, CallPhoneReportLoader.ReportResult result) {
    LoaderManager.getInstance(activity).destroyLoader(loader.getId());
    VideoCallActivity.dismissLoadingDialogOf(activity);
    if (result.success) {
      VideoCallActivity.showBugReportOf(activity);
    } else {
      VideoCallActivity.showNetworkErrorOf(activity, new DialogClickListener(this));
    } 
  }

  @Override
  public void onLoaderReset(Loader<CallPhoneReportLoader.ReportResult> loader) {}
}
