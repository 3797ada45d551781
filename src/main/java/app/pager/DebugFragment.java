/*
 * Fragment base class that gives subclasses five logging helpers and a readiness check. The
 * helpers are tagged with the concrete class's simple name, and the check requires a live activity
 * and an added fragment.
 */
package app.pager;

import android.util.Log;

import androidx.fragment.app.Fragment;

public class DebugFragment extends Fragment {

    // Logs the readiness result at every level and returns it.
    protected boolean checkReady() {
        // && short-circuits, so getActivity() is dereferenced only when it is non-null; the result
        // is true only with an activity present, not destroyed, and the fragment added.
        boolean checkedProperlyOrNot = getActivity() != null && !getActivity().isDestroyed() && this.isAdded();
        logError(String.valueOf(checkedProperlyOrNot));
        logDebug(String.valueOf(checkedProperlyOrNot));
        logInfo(String.valueOf(checkedProperlyOrNot));
        logVerbose(String.valueOf(checkedProperlyOrNot));
        logWarn(String.valueOf(checkedProperlyOrNot));
        return checkedProperlyOrNot;
    }



    protected void logError(String message) {
        // getClass() is the runtime subclass, so BackgroundFragment, for example, logs under the
        // tag "BackgroundFragment".
        Log.e(this.getClass().getSimpleName(), message);
    }

    protected void logDebug(String message) {
        Log.d(this.getClass().getSimpleName(), message);
    }

    protected void logInfo(String message) {
        Log.i(this.getClass().getSimpleName(), message);
    }

    protected void logVerbose(String message) {
        Log.v(this.getClass().getSimpleName(), message);
    }

    protected void logWarn(String message) {
        Log.w(this.getClass().getSimpleName(), message);
    }
}
