package transport;

import api.TransportListener;

/**
 * Takes a built event together with the listener that travels with it.
 */
interface JobScheduler {

  void schedule(StampMessageTable transportContext, TransportListener listener);
}
