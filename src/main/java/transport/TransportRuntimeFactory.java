package transport;

import clock.Clock;
import di.Factory;
import persistence.Config;
import persistence.EventStore;
import provider.Provider;
import scheduling.Scheduler;

/**
 * Builds a fresh runtime on every get. Each call pulls new values from all five providers, so any
 * sharing depends on those providers.
 */
public final class TransportRuntimeFactory implements Factory<TransportRuntime> {
  private final Provider<Clock> wallClockProvider;

  private final Provider<Clock> uptimeClockProvider;

  private final Provider<Scheduler> schedulerProvider;

  private final Provider<EventStore> eventStoreProvider;

  private final Provider<Config> initializerProvider;

  /**
   * Providers are stored unresolved, and nothing is fetched until get.
   */
  public TransportRuntimeFactory(Provider<Clock> wallClockProvider,
                                 Provider<Clock> uptimeClockProvider, Provider<Scheduler> schedulerProvider,
                                 Provider<EventStore> eventStoreProvider, Provider<Config> initializerProvider) {
    this.wallClockProvider = wallClockProvider;
    this.uptimeClockProvider = uptimeClockProvider;
    this.schedulerProvider = schedulerProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.initializerProvider = initializerProvider;
  }

  @Override
  public TransportRuntime get() {
    return newInstance(wallClockProvider.get(), uptimeClockProvider.get(), schedulerProvider.get(), eventStoreProvider.get(), initializerProvider.get());
  }

  public static TransportRuntimeFactory create(Provider<Clock> wallClockProvider,
                                               Provider<Clock> uptimeClockProvider, Provider<Scheduler> schedulerProvider,
                                               Provider<EventStore> eventStoreProvider, Provider<Config> initializerProvider) {
    return new TransportRuntimeFactory(wallClockProvider, uptimeClockProvider, schedulerProvider, eventStoreProvider, initializerProvider);
  }

  /**
   * Construction also calls initializer.initialize, so every new runtime initializes its config.
   */
  public static TransportRuntime newInstance(Clock wallClock, Clock uptimeClock,
                                             Scheduler scheduler, EventStore eventStore, Config initializer) {
    return new TransportRuntime(wallClock, uptimeClock, scheduler, eventStore, initializer);
  }
}
