/*
 * Abstract dependency container that exposes the runtime and its SQLite event store; closing it
 * closes that store. initialize builds it through the nested Builder from an application context.
 */
package transport;

import android.content.Context;
import java.io.Closeable;
import java.io.IOException;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

abstract class TransportRuntimeComponent implements Closeable {
  abstract TransportRuntime getTransportRuntime();

  abstract SQLiteEventStore getSQLiteEventStore();

  @Override
  public void close() throws IOException {
    getSQLiteEventStore().close();
  }

  interface Builder {
    Builder setApplicationContext(Context applicationContext);

    TransportRuntimeComponent build();
  }
}
