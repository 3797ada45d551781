/*
 * Dependency-injection factory for TransportRuntime. It holds one provider per constructor
 * argument. On each get it asks every provider for its value and passes them to newInstance, which
 * calls the package-private constructor. Because that constructor calls ensureContextsScheduled on
 * the initializer, each get also runs that step. create is a static shorthand for the constructor.
 */
package transport;

import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import javax.inject.Provider;
import com.google.android.datatransport.runtime.scheduling.Scheduler;

public final class TransportRuntimeFactory implements Factory<TransportRuntime> {
  private final Provider<Clock> wallClockProvider;

  private final Provider<Clock> uptimeClockProvider;

  private final Provider<Scheduler> schedulerProvider;

  private final Provider<EventStore> eventStoreProvider;

  private final Provider<WorkInitializer> initializerProvider;

  public TransportRuntimeFactory(Provider<Clock> wallClockProvider,
                                 Provider<Clock> uptimeClockProvider, Provider<Scheduler> schedulerProvider,
                                 Provider<EventStore> eventStoreProvider, Provider<WorkInitializer> initializerProvider) {
    this.wallClockProvider = wallClockProvider;
    this.uptimeClockProvider = uptimeClockProvider;
    this.schedulerProvider = schedulerProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.initializerProvider = initializerProvider;
  }

  @Override
  public TransportRuntime get() {
    // Argument order must match the constructor. Two providers supply Clock, so swapping wall and
    // uptime would still compile but would swap the clocks.
    return newInstance(wallClockProvider.get(), uptimeClockProvider.get(), schedulerProvider.get(), eventStoreProvider.get(), initializerProvider.get());
  }

  public static TransportRuntimeFactory create(Provider<Clock> wallClockProvider,
                                               Provider<Clock> uptimeClockProvider, Provider<Scheduler> schedulerProvider,
                                               Provider<EventStore> eventStoreProvider, Provider<WorkInitializer> initializerProvider) {
    return new TransportRuntimeFactory(wallClockProvider, uptimeClockProvider, schedulerProvider, eventStoreProvider, initializerProvider);
  }

  /**
   * Public so that code outside the package can build the runtime, whose constructor is
   * package-private.
   */
  public static TransportRuntime newInstance(Clock wallClock, Clock uptimeClock,
                                             Scheduler scheduler, EventStore eventStore, WorkInitializer initializer) {
    return new TransportRuntime(wallClock, uptimeClock, scheduler, eventStore, initializer);
  }
}
