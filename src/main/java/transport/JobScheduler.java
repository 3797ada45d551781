/*
 * Takes a packaged event and its callback; TransportRuntime implements it.
 */
package transport;

import com.google.android.datatransport.TransportScheduleCallback;

interface JobScheduler {

  void schedule(StampMessageTable transportContext, TransportScheduleCallback listener);
}
