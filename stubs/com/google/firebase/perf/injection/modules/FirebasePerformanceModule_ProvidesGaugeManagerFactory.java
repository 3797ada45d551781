// Stand-in for Firebase Performance (firebase-perf, not served): injection factory giving the
// module's GaugeManager.
package com.google.firebase.perf.injection.modules;

import com.google.firebase.perf.session.gauges.GaugeManager;
import dagger.internal.Factory;

public final class FirebasePerformanceModule_ProvidesGaugeManagerFactory implements Factory<GaugeManager> {
    private final FirebasePerformanceModule module;

    private FirebasePerformanceModule_ProvidesGaugeManagerFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public GaugeManager get() {
        // Null passes straight through here; Dagger's generated factory throws on null from a
        // non-@Nullable provider.
        return module.providesGaugeManager();
    }

    public static FirebasePerformanceModule_ProvidesGaugeManagerFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesGaugeManagerFactory(module);
    }
}
