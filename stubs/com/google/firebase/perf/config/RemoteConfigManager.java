// Stand-in for Firebase Performance (firebase-perf, not served): keeps the Remote Config provider
// that performance settings would be read from.
package com.google.firebase.perf.config;

import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

public class RemoteConfigManager {
    private static final RemoteConfigManager instance = new RemoteConfigManager();

    private Provider<RemoteConfigComponent> firebaseRemoteConfigProvider;

    private RemoteConfigManager() {
    }

    public static RemoteConfigManager getInstance() {
        return instance;
    }

    public synchronized void setFirebaseRemoteConfigProvider(Provider<RemoteConfigComponent> provider) {
        this.firebaseRemoteConfigProvider = provider;
    }
}
