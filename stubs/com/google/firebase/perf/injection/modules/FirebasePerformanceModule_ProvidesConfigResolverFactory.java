// Stand-in for Firebase Performance (firebase-perf, not served): injection factory giving the
// module's ConfigResolver.
package com.google.firebase.perf.injection.modules;

import com.google.firebase.perf.config.ConfigResolver;
import dagger.internal.Factory;

public final class FirebasePerformanceModule_ProvidesConfigResolverFactory implements Factory<ConfigResolver> {
    private final FirebasePerformanceModule module;

    private FirebasePerformanceModule_ProvidesConfigResolverFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public ConfigResolver get() {
        // Null passes straight through here; Dagger's generated factory throws on null from a
        // non-@Nullable provider.
        return module.providesConfigResolver();
    }

    public static FirebasePerformanceModule_ProvidesConfigResolverFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesConfigResolverFactory(module);
    }
}
