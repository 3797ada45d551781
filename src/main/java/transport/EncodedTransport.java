/*
 * Implements Transport for one destination and encoding. Each event is packaged, together with the
 * context, destination name, encoding and transformer, into a StampMessageTable and passed to a
 * JobScheduler. send is schedule with a callback that discards the outcome.
 */
package transport;

import com.google.android.datatransport.runtime.TransportContext;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportScheduleCallback;

final class EncodedTransport<T> implements Transport<T> {

  private final TransportContext transportContext;
  private final String destinationName;
  private final Encoding encoding;
  private final Transformer<T, byte[]> transformer;
  private final JobScheduler scheduler;

  EncodedTransport(
      TransportContext transportContext,
      String destinationName,
      Encoding encoding,
      Transformer<T, byte[]> transformer,
      JobScheduler scheduler) {
    this.transportContext = transportContext;
    this.destinationName = destinationName;
    this.encoding = encoding;
    this.transformer = transformer;
    this.scheduler = scheduler;
  }

  /**
   * Callback used by send; it drops any error reported for the event.
   */
  private static void ignore(Exception ignored) {}

  @Override
  public void send(Event<T> event) {
    schedule(event, EncodedTransport::ignore);
  }

  @Override
  public void schedule(Event<T> event, TransportScheduleCallback listener) {
    // The transformer is passed along, not applied here; encoding the payload is left to whoever
    // consumes the table.
    StampMessageTable stampMessageTable =
        StampMessageTable.builder()
            .setTransportContext(transportContext)
            .setEvent(event)
            .setDestinationName(destinationName)
            .setTransformer(transformer)
            .setEncoding(encoding)
            .build();
    scheduler.schedule(stampMessageTable, listener);
  }
}
