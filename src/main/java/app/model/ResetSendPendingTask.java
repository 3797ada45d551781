/*
 * Posted 500 ms after a send starts to clear the send flag, so sendStamp accepts new taps again.
 */
package app.model;

final class ResetSendPendingTask implements Runnable {
  public static final ResetSendPendingTask INSTANCE = new ResetSendPendingTask();

  ResetSendPendingTask() {}

  @Override
  public final void run() {
    StampListCache.setSendPending(StampListCache.INSTANCE, false);
  }
}
