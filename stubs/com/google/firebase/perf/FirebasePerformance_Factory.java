// Stand-in for Firebase Performance (firebase-perf, not served): the injection factory that builds
// FirebasePerformance from the module's providers.
package com.google.firebase.perf;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.gauges.GaugeManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirebasePerformance_Factory implements Factory<FirebasePerformance> {
    private final Provider<FirebaseApp> firebaseAppProvider;
    private final Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> firebaseRemoteConfigProvider;
    private final Provider<FirebaseInstallationsApi> firebaseInstallationsApiProvider;
    private final Provider<com.google.firebase.inject.Provider<TransportFactory>> transportFactoryProvider;
    private final Provider<RemoteConfigManager> remoteConfigManagerProvider;
    private final Provider<ConfigResolver> configResolverProvider;
    private final Provider<GaugeManager> gaugeManagerProvider;

    private FirebasePerformance_Factory(Provider<FirebaseApp> firebaseAppProvider,
            Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> firebaseRemoteConfigProvider,
            Provider<FirebaseInstallationsApi> firebaseInstallationsApiProvider,
            Provider<com.google.firebase.inject.Provider<TransportFactory>> transportFactoryProvider,
            Provider<RemoteConfigManager> remoteConfigManagerProvider,
            Provider<ConfigResolver> configResolverProvider,
            Provider<GaugeManager> gaugeManagerProvider) {
        this.firebaseAppProvider = firebaseAppProvider;
        this.firebaseRemoteConfigProvider = firebaseRemoteConfigProvider;
        this.firebaseInstallationsApiProvider = firebaseInstallationsApiProvider;
        this.transportFactoryProvider = transportFactoryProvider;
        this.remoteConfigManagerProvider = remoteConfigManagerProvider;
        this.configResolverProvider = configResolverProvider;
        this.gaugeManagerProvider = gaugeManagerProvider;
    }

    @Override
    public FirebasePerformance get() {
        // Each call builds a new FirebasePerformance, and in this stub the first one built becomes
        // what getInstance() returns; the library gets that instance from the default
        // FirebaseApp's components instead.
        return new FirebasePerformance(firebaseAppProvider.get(), firebaseRemoteConfigProvider.get(),
                firebaseInstallationsApiProvider.get(), transportFactoryProvider.get(),
                remoteConfigManagerProvider.get(), configResolverProvider.get(), gaugeManagerProvider.get());
    }

    public static FirebasePerformance_Factory create(Provider<FirebaseApp> firebaseAppProvider,
            Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> firebaseRemoteConfigProvider,
            Provider<FirebaseInstallationsApi> firebaseInstallationsApiProvider,
            Provider<com.google.firebase.inject.Provider<TransportFactory>> transportFactoryProvider,
            Provider<RemoteConfigManager> remoteConfigManagerProvider,
            Provider<ConfigResolver> configResolverProvider,
            Provider<GaugeManager> gaugeManagerProvider) {
        return new FirebasePerformance_Factory(firebaseAppProvider, firebaseRemoteConfigProvider,
                firebaseInstallationsApiProvider, transportFactoryProvider, remoteConfigManagerProvider,
                configResolverProvider, gaugeManagerProvider);
    }
}
