package app.model;

import android.app.Application;

import app.util2.Logger;

/**
 * Stand-in for the attribution SDK facade (event tokens are the SDK's 6-character event ids). No
 * attribution SDK is served, so events are only logged.
 */
public final class EventTracker {
    private EventTracker() {
    }

    public static void startTracking(Application application) {
        // Every method here only logs. Nothing leaves the device, and no argument is checked.
        Logger.logMessage("EventTracker: start");
    }

    public static void trackEvent(String eventToken) {
        Logger.logMessage("EventTracker: event " + eventToken);
    }

    /** The login-count event of the login bonus. */
    public static void trackEventByCode(int loginCount) {
        Logger.logMessage("EventTracker: login count " + loginCount);
    }

    public static void trackPurchase(String eventToken, int price) {
        // The price is logged exactly as given, with no unit or currency attached.
        Logger.logMessage("EventTracker: purchase " + eventToken + " " + price);
    }
}
