/*
 * Posted 500 ms after showStampListFragment runs to clear the transition flag, so the list can be
 * shown again.
 */
package app.model;

final class ResetTransitionPendingTask implements Runnable {
  public static final ResetTransitionPendingTask INSTANCE = new ResetTransitionPendingTask();

  ResetTransitionPendingTask() {}

  @Override
  public final void run() {
    StampListCache.setTransitionPending(StampListCache.INSTANCE, false);
  }
}
