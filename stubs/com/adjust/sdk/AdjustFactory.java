// Stand-in for the Adjust SDK's factory (com.adjust.sdk, not served): hands out its logger, which writes
// the formatted message to Android's log.
package com.adjust.sdk;

import android.util.Log;

public class AdjustFactory {
    private static final ILogger logger = new ILogger() {
        @Override
        public void warn(String message, Object... parameters) {
            Log.w("Adjust", String.format(message, parameters));
        }

        @Override
        public void error(String message, Object... parameters) {
            Log.e("Adjust", String.format(message, parameters));
        }
    };

    public static ILogger getLogger() {
        return logger;
    }
}
