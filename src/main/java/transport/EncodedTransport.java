package transport;

import api.Encoding;
import api.MediaDownloadTask;
import api.MediaDraft;
import api.MessageSummaryTable;
import api.TransportListener;

/**
 * Sends events to one named destination with a fixed encoding and transformer. Sending only builds
 * a job description and hands it to the scheduler.
 */
final class EncodedTransport<T> implements MessageSummaryTable<T> {

  private final UseTime transportContext;
  private final String destinationName;
  private final Encoding encoding;
  private final MediaDownloadTask<T, byte[]> transformer;
  private final JobScheduler scheduler;

  EncodedTransport(
      UseTime transportContext,
      String destinationName,
      Encoding encoding,
      MediaDownloadTask<T, byte[]> transformer,
      JobScheduler scheduler) {
    this.transportContext = transportContext;
    this.destinationName = destinationName;
    this.encoding = encoding;
    this.transformer = transformer;
    this.scheduler = scheduler;
  }

  /**
   * No-op listener, so that send and sendWithListener share one path.
   */
  private static void ignore(Exception ignored) {}

  @Override
  public void send(MediaDraft<T> event) {
    sendWithListener(event, EncodedTransport::ignore);
  }

  @Override
  public void sendWithListener(MediaDraft<T> event, TransportListener listener) {
    // Bundles the event with this transport's fixed settings. The scheduler sees only this object.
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
