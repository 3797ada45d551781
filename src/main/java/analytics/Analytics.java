package analytics;

import android.app.Activity;

/**
 * Attribution facade. The attribution SDK is not part of this build: session hooks do nothing and
 * no advertising id is available, so requestIdfa answers "" at once.
 */
public class Analytics {

    public static void onResume() {
    }

    public static void onPause() {
    }

    /**
     * The callback runs before this method returns, always with "".
     */
    public static void requestIdfa(Activity activity, IdfaCallback callback) {
        callback.onResult("");
    }
}
