/*
 * Loader callbacks for the report started from the result dialog's report input. onCreateLoader
 * builds the report loader from the activity's call id, the given peerId and the timeout.
 * onLoadFinished destroys the loader and removes the loading dialog, then shows the
 * report-complete dialog or a network error. That error's retry starts the same report again
 * through PeerInfoRetryListener.
 */
package jp.garlero.ui.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loader.CallPhoneReportLoader;

class PeerInfoLoaderCallbacks implements LoaderManager.LoaderCallbacks<CallPhoneReportLoader.ReportResult> {

    final CallPhoneActivity activity;
    final String peerId;

    public PeerInfoLoaderCallbacks(
            CallPhoneActivity activity,
            String peerId) {
        super();
        this.activity = activity;
        this.peerId = peerId;
    }

    @NonNull
    @Override
    public Loader<CallPhoneReportLoader.ReportResult> onCreateLoader(int id, @Nullable Bundle args) {
        // timeoutSeconds is passed in milliseconds, so 30 becomes 30000.
        return new CallPhoneReportLoader(activity, CallPhoneActivity.getCallId(activity), peerId, CallPhoneActivity.getTimeoutSeconds(activity) * 1000);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<CallPhoneReportLoader.ReportResult> loader, CallPhoneReportLoader.ReportResult result) {
        // Destroyed right away so the finished result is not delivered a second time.
        LoaderManager.getInstance(activity).destroyLoader(loader.getId());
        CallPhoneActivity.cancelLoading(activity);

        if (result.success) {
            CallPhoneActivity.showReportDialogStatic(activity);
        } else {
            CallPhoneActivity.showNetworkErrorDialogStatic(activity, new PeerInfoRetryListener(this));
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<CallPhoneReportLoader.ReportResult> loader) {}
}
