// Stand-in for Firebase Performance (firebase-perf, not served): the entry point, built from the
// injection module's parts; holds whether performance collection is on (in ConfigResolver).
package com.google.firebase.perf;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.gauges.GaugeManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

public class FirebasePerformance {
    private static FirebasePerformance instance;

    private final ConfigResolver configResolver;

    FirebasePerformance(FirebaseApp firebaseApp, Provider<RemoteConfigComponent> firebaseRemoteConfigProvider,
            FirebaseInstallationsApi firebaseInstallationsApi, Provider<TransportFactory> transportFactoryProvider,
            RemoteConfigManager remoteConfigManager, ConfigResolver configResolver, GaugeManager gaugeManager) {
        this.configResolver = configResolver;
        remoteConfigManager.setFirebaseRemoteConfigProvider(firebaseRemoteConfigProvider);
        synchronized (FirebasePerformance.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    /** The instance built first, or, when none was built through the module, one of its own. */
    public static synchronized FirebasePerformance getInstance() {
        // Unlike Firebase, which asks the default FirebaseApp and throws without one, this builds
        // one with null parts.
        if (instance == null) {
            instance = new FirebasePerformance(null, null, null, null, RemoteConfigManager.getInstance(),
                    ConfigResolver.getInstance(), GaugeManager.getInstance());
        }
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
        configResolver.setIsPerformanceCollectionEnabled(enable);
    }
}
