/*
 * Activity base class that gives subclasses five log helpers, each tagged with the runtime
 * subclass's simple name. It also offers a readiness check that treats the activity as ready as
 * long as it is not destroyed.
 */
package app.pager;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class LoggingActivity3 extends AppCompatActivity {
    protected boolean checkAndLogState() {
        boolean ready = !isDestroyed();

        // The same "true" or "false" text is written at all five levels, so it shows up whatever
        // log level filter is active.
        logError(String.valueOf(ready));
        logDebug(String.valueOf(ready));
        logInfo(String.valueOf(ready));
        logVerbose(String.valueOf(ready));
        logWarning(String.valueOf(ready));

        return ready;
    }

    protected void logDebug(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    protected void logError(String message) {
        Log.e(getClass().getSimpleName(), message);
    }

    protected void logInfo(String message) {
        Log.i(getClass().getSimpleName(), message);
    }

    protected void logVerbose(String message) {
        Log.v(getClass().getSimpleName(), message);
    }

    protected void logWarning(String message) {
        Log.w(getClass().getSimpleName(), message);
    }
}
