package transport;

import java.util.Set;
import api.Encoding;
import api.MediaDownloadTask;
import api.MessageSummaryTable;
import api.TransportProvider;

/**
 * Hands out transports bound to one backend context. Every transport it creates schedules through
 * the same scheduler.
 */
final class TransportFactory implements TransportProvider {

  private final Set<Encoding> supportedEncodings;
  private final UseTime transportContext;
  private final JobScheduler scheduler;

  TransportFactory(
      Set<Encoding> supportedEncodings, UseTime transportContext, JobScheduler scheduler) {
    this.supportedEncodings = supportedEncodings;
    this.transportContext = transportContext;
    this.scheduler = scheduler;
  }

  @Override
  public <T> MessageSummaryTable<T> createTransport(
      String destinationName,
      Class<T> payloadType,
      Encoding encoding,
      MediaDownloadTask<T, byte[]> transformer) {
    // Encodings are checked here, before any transport exists, so an unsupported one fails at
    // creation rather than on the first send.
    if (!supportedEncodings.contains(encoding)) {
      throw new IllegalArgumentException(
          String.format(
              "%s is not supported byt this factory. Supported encodings are: %s.",
              encoding, supportedEncodings));
    }
    return new EncodedTransport<>(
        transportContext, destinationName, encoding, transformer, scheduler);
  }
}
