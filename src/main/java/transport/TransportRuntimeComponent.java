package transport;

import android.content.Context;
import java.io.Closeable;
import java.io.IOException;
import store.SqliteStore;

/**
 * Root of the runtime's dependencies. Closing it closes the SQLite store it exposes.
 */
abstract class TransportRuntimeComponent implements Closeable {
  abstract TransportRuntime getTransportRuntime();

  abstract SqliteStore getSqliteStore();

  @Override
  public void close() throws IOException {
    getSqliteStore().close();
  }

  interface Builder {
    Builder setApplicationContext(Context applicationContext);

    TransportRuntimeComponent build();
  }
}
