/*
 * Activity base class offering five log helpers tagged with the runtime subclass's simple name. It
 * also offers checkNotDestroyed, which logs at every level whether the activity is still alive and
 * returns that.
 */
package app.pager;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class LoggingActivity2 extends AppCompatActivity {

    /**
     * Returns false once the activity is destroyed; every call writes five log lines, one per
     * level.
     */
    protected boolean checkNotDestroyed() {

        boolean notDestroyed = !isDestroyed();
        logError(String.valueOf(notDestroyed));
        logDebug(String.valueOf(notDestroyed));
        logInfo(String.valueOf(notDestroyed));
        logVerbose(String.valueOf(notDestroyed));
        logWarn(String.valueOf(notDestroyed));
        return notDestroyed;
    }




    protected void logError(String message) {
        // getClass() is the runtime subclass, so each subclass logs under its own name.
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
