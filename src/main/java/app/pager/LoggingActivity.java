/*
 * Activity base providing log helpers tagged with the runtime subclass's simple name, and
 * checkAlive, which reports whether the activity is not yet destroyed.
 */
package app.pager;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class LoggingActivity extends AppCompatActivity {

    /**
     * Logs the same true or false result once at each of the five levels, then returns it.
     */
    protected boolean checkAlive() {

        boolean attached = !isDestroyed();

        logError(String.valueOf(attached));
        logDebug(String.valueOf(attached));
        logInfo(String.valueOf(attached));
        logVerbose(String.valueOf(attached));
        logWarn(String.valueOf(attached));

        return attached;

    }

    protected void logDebug(String message) {

        // getClass() is the runtime class, so every subclass logs under its own name.
        Log.d(this.getClass().getSimpleName(), message);

    }

    protected void logError(String message) {

        Log.e(this.getClass().getSimpleName(), message);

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
