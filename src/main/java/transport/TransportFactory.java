/*
 * Creates EncodedTransport instances that all share one transport context and scheduler. Only
 * encodings in the set given at construction are accepted.
 */
package transport;

import com.google.android.datatransport.runtime.TransportContext;

import java.util.Set;
import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;

final class TransportFactory implements com.google.android.datatransport.TransportFactory {

  private final Set<Encoding> supportedEncodings;
  private final TransportContext transportContext;
  private final JobScheduler scheduler;

  TransportFactory(
      Set<Encoding> supportedEncodings, TransportContext transportContext, JobScheduler scheduler) {
    this.supportedEncodings = supportedEncodings;
    this.transportContext = transportContext;
    this.scheduler = scheduler;
  }

  @Override
  public <T> Transport<T> getTransport(
      String destinationName,
      Class<T> payloadType,
      Encoding encoding,
      Transformer<T, byte[]> transformer) {
    // An encoding outside the set raises IllegalArgumentException, so transports exist only for
    // formats the backend declared. For example, with only "proto" supported, asking for "json"
    // throws here.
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
