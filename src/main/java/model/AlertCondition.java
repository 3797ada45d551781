package model;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import jp.garlero.util.app.CustomApplication;

/**
 * A condition the floating alert tells the user about, picked by the view's alert type (0 unless
 * the layout sets one).
 */
public enum AlertCondition {
    /** Notifications are off, so new mails and incoming calls go unnoticed. */
    NOTIFICATION_DISABLED(0, "通知がオフになっています", "メッセージや着信を受け取るには通知をオンにしてください");

    public static final Companion Companion = new Companion();

    /**
     * type is what getAlertCondition matches against the view's alert type.
     */
    private final int type;
    private final String title;
    private final String body;

    AlertCondition(int type, String title, String body) {
        this.type = type;
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /**
     * The check runs on every call, so once notifications are turned on the alert is no longer
     * shown.
     */
    public boolean checkShouldDisplay() {
        return !NotificationManagerCompat.from(CustomApplication.appContext).areNotificationsEnabled();
    }

    /** Opens the app's notification settings. */
    public void onClickActionButton(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The package extra opens this app's own page rather than the general settings list.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static final class Companion {
        private Companion() {
        }

        /** The condition of that type, or null for an unknown type. */
        public AlertCondition getAlertCondition(int type) {
            // Callers must handle null, which comes back for any type no condition has.
            for (AlertCondition condition : values()) {
                if (condition.type == type) {
                    return condition;
                }
            }
            return null;
        }
    }
}
