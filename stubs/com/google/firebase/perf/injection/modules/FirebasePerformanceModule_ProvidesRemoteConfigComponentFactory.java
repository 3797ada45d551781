// Stand-in for Firebase Performance (firebase-perf, not served): injection factory giving the
// module's Remote Config provider.
package com.google.firebase.perf.injection.modules;

import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.RemoteConfigComponent;
import dagger.internal.Factory;

public final class FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory implements Factory<Provider<RemoteConfigComponent>> {
    private final FirebasePerformanceModule module;

    private FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public Provider<RemoteConfigComponent> get() {
        // A null provider passes straight through here; Dagger's generated factory throws on null
        // from a non-@Nullable provider.
        return module.providesRemoteConfigComponent();
    }

    public static FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory(module);
    }
}
