// Stand-in for Firebase Performance (firebase-perf, not served): injection factory giving the
// module's datatransport factory provider.
package com.google.firebase.perf.injection.modules;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.inject.Provider;
import dagger.internal.Factory;

public final class FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory implements Factory<Provider<TransportFactory>> {
    private final FirebasePerformanceModule module;

    private FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public Provider<TransportFactory> get() {
        // A null provider passes straight through here; Dagger's generated factory throws on null
        // from a non-@Nullable provider.
        return module.providesTransportFactoryProvider();
    }

    public static FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory(module);
    }
}
