package jp.garlero.service;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.model.PeriodicRefresher;

/**
 * Observes the whole app process: when the app comes to the foreground, new mails are polled at
 * once instead of waiting for the next tick of the poller.
 */
public class AppLifecycleObserver implements DefaultLifecycleObserver {
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // This runs on every foreground start. Whether a poll actually happens is left to
        // refreshIfDue.
        PeriodicRefresher.refreshIfDue();
    }
}
