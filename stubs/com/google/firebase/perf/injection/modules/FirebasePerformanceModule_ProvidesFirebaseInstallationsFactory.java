// Stand-in for Firebase Performance (firebase-perf, not served): injection factory giving the
// module's Firebase Installations.
package com.google.firebase.perf.injection.modules;

import com.google.firebase.installations.FirebaseInstallationsApi;
import dagger.internal.Factory;

public final class FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory implements Factory<FirebaseInstallationsApi> {
    private final FirebasePerformanceModule module;

    private FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public FirebaseInstallationsApi get() {
        // A null installations object passes straight through here; Dagger's generated factory
        // throws on null from a non-@Nullable provider.
        return module.providesFirebaseInstallations();
    }

    public static FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory(module);
    }
}
