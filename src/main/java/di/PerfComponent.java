/*
 * Builds a Firebase Performance object graph from one FirebasePerformanceModule. The constructor
 * wires one factory per dependency, each delegating to the module, and feeds them all into a
 * memoizing FirebasePerformance factory. Callers must go through Builder: pass the module to
 * setModule, call build, then call provide on the returned PerfProvider. Only the
 * FirebasePerformance provider is wrapped in DoubleCheck, so every provide call returns the same
 * instance, while the other factories are not cached here.
 */
package di;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.gauges.GaugeManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import com.google.firebase.installations.FirebaseInstallationsApi;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesFirebaseAppFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesGaugeManagerFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesConfigResolverFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory;

import javax.inject.Provider;

/**
 * Dagger-style component that builds the provider graph once, in the constructor, from a single
 * FirebasePerformanceModule.
 */
public final class PerfComponent implements PerfProvider {
  /**
   * Dependency providers are assigned once in initialize. Each one delegates to the module passed
   * to the constructor.
   */
  private Provider<com.google.firebase.FirebaseApp> firebaseAppProvider;

  private Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> firebaseRemoteConfigProvider;

  private Provider<FirebaseInstallationsApi> tokenSourceProvider;

  private Provider<com.google.firebase.inject.Provider<com.google.android.datatransport.TransportFactory>> transportFactoryProvider;

  private Provider<RemoteConfigManager> remoteConfigManagerProvider;

  private Provider<com.google.firebase.perf.config.ConfigResolver> perfConfigProvider;

  private Provider<GaugeManager> gaugeManagerProvider;

  /**
   * Memoizing provider: the first get builds FirebasePerformance from the seven dependency
   * providers, and later gets return that same object.
   */
  private Provider<com.google.firebase.perf.FirebasePerformance> firebasePerformanceProvider;

  private PerfComponent(FirebasePerformanceModule perfModuleParam) {

    initialize(perfModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The seven dependency providers must all be assigned before the final step reads them to create
   * the FirebasePerformance factory.
   */
  private void initialize(final FirebasePerformanceModule perfModuleParam) {
    this.firebaseAppProvider = FirebasePerformanceModule_ProvidesFirebaseAppFactory.create(perfModuleParam);
    this.firebaseRemoteConfigProvider = FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory.create(perfModuleParam);
    this.tokenSourceProvider = FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory.create(perfModuleParam);
    this.transportFactoryProvider = FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory.create(perfModuleParam);
    this.remoteConfigManagerProvider = FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory.create(perfModuleParam);
    this.perfConfigProvider = FirebasePerformanceModule_ProvidesConfigResolverFactory.create(perfModuleParam);
    // The gauge manager factory is stored in the field and also held as its concrete factory type.
    // That same object is the last argument to the FirebasePerformance factory.
    FirebasePerformanceModule_ProvidesGaugeManagerFactory gaugeManagerFactory = (FirebasePerformanceModule_ProvidesGaugeManagerFactory) (this.gaugeManagerProvider = FirebasePerformanceModule_ProvidesGaugeManagerFactory.create(perfModuleParam));
    this.firebasePerformanceProvider = DoubleCheck.provider(com.google.firebase.perf.FirebasePerformance_Factory.create(firebaseAppProvider, firebaseRemoteConfigProvider, tokenSourceProvider, transportFactoryProvider, remoteConfigManagerProvider, perfConfigProvider, gaugeManagerFactory));
  }

  @Override
  public com.google.firebase.perf.FirebasePerformance provide() {
    // DoubleCheck makes every call return one instance, created on the first call.
    return firebasePerformanceProvider.get();
  }

  public static final class Builder {
    private FirebasePerformanceModule perfModule;

    private Builder() {
    }

    /**
     * Throws IllegalStateException when setModule was never called, so a component is never built
     * without its module.
     */
    public PerfProvider build() {
      Preconditions.checkBuilderRequirement(perfModule, FirebasePerformanceModule.class);
      return new PerfComponent(perfModule);
    }

    /**
     * Rejects null at once with NullPointerException, and returns this so calls can be chained
     * before build.
     */
    public Builder setModule(FirebasePerformanceModule perfModule) {
      this.perfModule = Preconditions.checkNotNull(perfModule);
      return this;
    }
  }
}
