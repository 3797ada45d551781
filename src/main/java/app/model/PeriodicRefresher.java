/*
 * Runs a polling loop on the main thread and fetches new messages at most once per interval. start
 * creates the shared Handler once and schedules pollTask, which calls refreshIfDue while the app
 * is in the foreground and then reschedules itself. refreshIfDue is guarded by the loading flag
 * and the last poll time. On new messages it stores them, bumps the mail list version and notifies
 * a copy of the listener list. All state is static.
 */
package app.model;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.api.ChatMessagesTask;
import app.database.MessageRepository;
import jp.garlero.service.MailListManager;
import jp.garlero.util.app.CustomApplication;
import mail.MailMessage;

/**
 * Polls chat/all_messages for messages newer than the stored ones, every 10 seconds while the app
 * is in the foreground and a user is logged in; stores what arrives (the mail lists reload when
 * next shown) and hands it to the listeners.
 */
public class PeriodicRefresher {
    public static final PeriodicRefresher INSTANCE = new PeriodicRefresher();

    private static final long INTERVAL_MILLIS = 10000;
    private static final ArrayList<PollListener> listeners = new ArrayList<>();
    /**
     * Null until start runs; pollTask dereferences it, so the loop can only run after start has
     * set it.
     */
    private static Handler handler = null;
    private static boolean loading = false;
    /**
     * Zero makes the first call due, because the current time minus zero exceeds the interval.
     */
    private static long lastPolledAt = 0;

    private static final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (CustomApplication.isInForeground()) {
                refreshIfDue();
            }
            // Rescheduled whether or not a poll ran, so polling resumes on the next tick after the
            // app returns to the foreground.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public interface PollListener {
        void onItemsReceived(ArrayList<MailMessage> items);
    }

    private PeriodicRefresher() {
    }

    /** Starts the polling loop; a second call starts no second loop. */
    public static synchronized void start() {
        if (handler != null) {
            return;
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(pollTask, INTERVAL_MILLIS);
    }

    /** Polls now unless a poll is running or the last one is less than the interval ago. */
    public static void refreshIfDue() {
        // For example, after a poll at 0 ms a call at 9999 ms returns without fetching, and a call
        // at 10000 ms passes.
        if (loading || System.currentTimeMillis() - lastPolledAt < INTERVAL_MILLIS) {
            return;
        }
        // With no token, lastPolledAt is not updated, so the next call tries again at once.
        if (!new UserSession().hasUserToken()) {
            return;
        }
        loading = true;
        // The time is recorded when the request starts, so the interval counts from the start of a
        // slow request.
        lastPolledAt = System.currentTimeMillis();
        new ChatMessagesTask(CustomApplication.appContext, result -> {
            // loading is cleared before the checks, so a failed or empty reply still lets the next
            // poll run.
            loading = false;
            if (result == null || !result.success || result.messages == null || result.messages.isEmpty()) {
                return;
            }
            new MessageRepository(CustomApplication.appContext).insertMessages(result.messages);
            MailListManager.getInstance(CustomApplication.appContext).bumpVersion();
            // Iterates a copy, so a listener can add or remove listeners during its callback
            // without a ConcurrentModificationException.
            for (PollListener listener : new ArrayList<>(listeners)) {
                listener.onItemsReceived(result.messages);
            }
        }).execute();
    }

    public static void addListener(PollListener listener) {
        // contains uses equals, so registering the same listener twice keeps a single entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(PollListener listener) {
        listeners.remove(listener);
    }
}
