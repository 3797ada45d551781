// Stand-in for Firebase Performance (firebase-perf, not served): injection factory giving the
// module's FirebaseApp.
package com.google.firebase.perf.injection.modules;

import com.google.firebase.FirebaseApp;
import dagger.internal.Factory;

public final class FirebasePerformanceModule_ProvidesFirebaseAppFactory implements Factory<FirebaseApp> {
    private final FirebasePerformanceModule module;

    private FirebasePerformanceModule_ProvidesFirebaseAppFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public FirebaseApp get() {
        // A null app passes straight through here; Dagger's generated factory throws on null from
        // a non-@Nullable provider.
        return module.providesFirebaseApp();
    }

    public static FirebasePerformanceModule_ProvidesFirebaseAppFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesFirebaseAppFactory(module);
    }
}
