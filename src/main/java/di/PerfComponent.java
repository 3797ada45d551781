package di;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.gauges.GaugeManager;
import com.google.firebase.remoteconfig.c_2;

import app.auth.TokenSource;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import di.module.ConfigResolverModule_ConfigResolverFactory;
import di.module.FirebaseAppModule_FirebaseAppFactory;
import di.module.FirebaseRemoteConfigModule_FirebaseRemoteConfigFactory;
import di.module.GaugeManagerModule_GaugeManagerFactory;
import di.module.PerfConfigModule_PerfConfigFactory;
import di.module.PerfModule;
import di.module.RemoteConfigManagerModule_RemoteConfigManagerFactory;
import di.module.TransportFactoryModule_TransportFactoryFactory;

import javax.inject.Provider;

/**
 * Dagger-style component that builds the provider graph once, in the constructor, from a single
 * PerfModule.
 */
public final class PerfComponent implements PerfProvider {
  private Provider<com.google.firebase.a_2> firebaseAppProvider;

  private Provider<y4.b_2<c_2>> firebaseRemoteConfigProvider;

  private Provider<TokenSource> tokenSourceProvider;

  private Provider<y4.b_2<v1.g_2>> transportFactoryProvider;

  private Provider<RemoteConfigManager> remoteConfigManagerProvider;

  private Provider<com.google.firebase.perf.config.a_2> perfConfigProvider;

  private Provider<GaugeManager> gaugeManagerProvider;

  private Provider<g5.c_2> firebasePerformanceProvider;

  private PerfComponent(PerfModule perfModuleParam) {

    initialize(perfModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Every provider takes its value from the same module. The last one is wrapped in DoubleCheck,
   * so provide() returns one instance created on first use and reused afterwards.
   */
  private void initialize(final PerfModule perfModuleParam) {
    this.firebaseAppProvider = FirebaseAppModule_FirebaseAppFactory.create(perfModuleParam);
    this.firebaseRemoteConfigProvider = FirebaseRemoteConfigModule_FirebaseRemoteConfigFactory.create(perfModuleParam);
    this.tokenSourceProvider = ConfigResolverModule_ConfigResolverFactory.create(perfModuleParam);
    this.transportFactoryProvider = TransportFactoryModule_TransportFactoryFactory.create(perfModuleParam);
    this.remoteConfigManagerProvider = RemoteConfigManagerModule_RemoteConfigManagerFactory.create(perfModuleParam);
    this.perfConfigProvider = PerfConfigModule_PerfConfigFactory.create(perfModuleParam);
    // The gauge manager provider is stored in its field and also passed, as the factory type, to
    // the final provider.
    GaugeManagerModule_GaugeManagerFactory gaugeManagerFactory = (GaugeManagerModule_GaugeManagerFactory) (this.gaugeManagerProvider = GaugeManagerModule_GaugeManagerFactory.create(perfModuleParam));
    this.firebasePerformanceProvider = DoubleCheck.provider(g5.e_2.a(firebaseAppProvider, firebaseRemoteConfigProvider, tokenSourceProvider, transportFactoryProvider, remoteConfigManagerProvider, perfConfigProvider, gaugeManagerFactory));
  }

  @Override
  public g5.c_2 provide() {
    return firebasePerformanceProvider.get();
  }

  public static final class Builder {
    private PerfModule perfModule;

    private Builder() {
    }

    /**
     * Throws if setModule was never called. A component is never built without a module.
     */
    public PerfProvider build() {
      Preconditions.checkBuilderRequirement(perfModule, PerfModule.class);
      return new PerfComponent(perfModule);
    }

    /**
     * A null module is rejected here rather than at build().
     */
    public Builder setModule(PerfModule perfModule) {
      this.perfModule = Preconditions.checkNotNull(perfModule);
      return this;
    }
  }
}
