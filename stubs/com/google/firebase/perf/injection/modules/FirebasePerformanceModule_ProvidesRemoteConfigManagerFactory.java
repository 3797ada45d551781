// Stand-in for Firebase Performance (firebase-perf, not served): injection factory giving the
// module's RemoteConfigManager.
package com.google.firebase.perf.injection.modules;

import com.google.firebase.perf.config.RemoteConfigManager;
import dagger.internal.Factory;

public final class FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory implements Factory<RemoteConfigManager> {
    private final FirebasePerformanceModule module;

    private FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public RemoteConfigManager get() {
        // Null passes straight through here; Dagger's generated factory throws on null from a
        // non-@Nullable provider.
        return module.providesRemoteConfigManager();
    }

    public static FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory(module);
    }
}
