/*
 * Process-wide entry point that builds transport factories for backends and turns each packaged
 * event into a scheduled job. initialize must run first: it builds the dependency component once,
 * and getInstance reads the runtime from it. getTransportFactory passes this runtime in as the
 * JobScheduler, so every transport it creates schedules back through schedule. schedule pairs the
 * event's builder with a JobInfo stamped from the two clocks.
 */
package transport;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.Destination;
import com.google.android.datatransport.runtime.EncodedDestination;

import android.content.Context;
import androidx.annotation.RestrictTo;
import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.time.Clock;
import java.util.Collections;
import java.util.Set;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.Scheduler;

public class TransportRuntime implements JobScheduler {
  private final Clock wallClock;
  private final Clock uptimeClock;
  private final Scheduler scheduler;
  private final EventStore eventStore;

  TransportRuntime(
      Clock wallClock, Clock uptimeClock, Scheduler scheduler, EventStore eventStore,
                   WorkInitializer config) {
    this.wallClock = wallClock;
    this.uptimeClock = uptimeClock;
    this.scheduler = scheduler;
    this.eventStore = eventStore;
    // WorkInitializer is initialized on every construction, before any job can be scheduled through this
    // runtime.
    config.ensureContextsScheduled();
  }


  // Can be null if not initialized.
  private static volatile TransportRuntimeComponent instance = null;

  /**
   * Initialize instance of transport.
   *
   * <p>Calling this method is required before {@link #getInstance()}.
   *
   * @param applicationContext an android application context.
   */
  public static void initialize(Context applicationContext) {
    // Double-checked locking. The volatile field lets the unlocked first check see a component
    // built by another thread, and the second check under the lock stops two racing callers from
    // both building one. Once built, later calls with other contexts are ignored.
    if (instance == null) {
      synchronized (TransportRuntime.class) {
        if (instance == null) {
          instance =
              DaggerTransportRuntimeComponent.builder().setApplicationContext(applicationContext).build();
        }
      }
    }
  }

  /**
   * Get instance of transport.
   *
   * <p>See {@link #initialize(Context)} before getting instance.
   */
  public static TransportRuntime getInstance() {
    // Read once into a local so the null check and the use see the same value.
    TransportRuntimeComponent currentInstance = instance;
    if (currentInstance == null) {
      throw new IllegalStateException("Not initialized!");
    }

    return currentInstance.getTransportRuntime();
  }

  /**
   * The context carries the backend's name and extras; the supported encodings come from
   * getSupportedEncodings.
   */
  public com.google.android.datatransport.TransportFactory getTransportFactory(Destination backend) {
    Set<Encoding> encodings = getSupportedEncodings(backend);
    TransportContext context =
        TransportContext.builder()
            .setBackendName(backend.getName())
            .setExtras(backend.getExtras())
            .build();
    return new TransportFactory(encodings, context, this);
  }

  @RestrictTo(RestrictTo.Scope.LIBRARY)
  public EventStore getEventStore() {
    return eventStore;
  }

  /**
   * Records the wall and uptime clock readings at scheduling time, along with the table's backend
   * name, payload id and type.
   */
  private JobInfo createJobInfo(StampMessageTable stampMessageTable) {
    return JobInfo.builder()
        .setWallTime(wallClock.getTime())
        .setUptimeTime(uptimeClock.getTime())
        .setBackendName(stampMessageTable.getBackendName())
        .setExtras(new JobExtras(stampMessageTable.getPayloadId(), stampMessageTable.getPayloadType()))
        .setPriority(stampMessageTable.getEvent().getValue())
        .build();
  }

  @Override
  public void schedule(StampMessageTable stampMessageTable, TransportScheduleCallback callback) {
    // The event's priority is set on the builder before it reaches the scheduler.
    scheduler.schedule(
        stampMessageTable
            .getBuilder()
            .withPriority(stampMessageTable.getEvent().getPriority()),
        createJobInfo(stampMessageTable),
        callback);
  }

  /**
   * An EncodedDestination supplies its own set, wrapped read-only. Any other destination is taken
   * to accept only "proto".
   */
  private static Set<Encoding> getSupportedEncodings(Destination backend) {
    if (backend instanceof EncodedDestination) {
      return Collections.unmodifiableSet(((EncodedDestination) backend).getSupportedEncodings());
    } else {
      return Collections.singleton(Encoding.of("proto"));
    }
  }
}
