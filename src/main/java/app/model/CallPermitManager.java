/*
 * Polls the server every 5 seconds from a single Handler task for call state, through one
 * process-wide instance. The value of callId picks the mode. A positive id polls that call's
 * status and hands it to the PermitCallback. Zero asks for incoming caller info and hands it to
 * the CallListener. The -1 marker pauses polling. start() must run once before anything is polled;
 * the setters and stop() only change what the next tick does.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.api.CallStatusTask;
import app.api.CallerInfoTask;
import app.model2.Chat;
import app.util.AppConfig;

import jp.garlero.util.app.CustomApplication;

public class CallPermitManager {
  private static CallPermitManager INSTANCE = new CallPermitManager();
  private Handler handler = null;
  private Runnable pollTask = null;
  private UserSession session;

  /**
   * Marker value that pauses every tick; it is below zero, so hasCallId() is false for it as well.
   */
  private static long noCallId = -1;

  /**
   * Starts at 0, which puts the first ticks in caller-info mode rather than status mode.
   */
  private long callId = 0;

  private boolean enabled = true;

  private PermitCallback permitCallback;
  private CallListener callListener;

  private CallPermitManager() {
  }

  public static CallPermitManager getInstance() {
    return INSTANCE;
  }

  /**
   * Only positive ids count as a call, so both 0 and the -1 marker give false here.
   */
  public boolean hasCallId() {
    synchronized (INSTANCE) {
      return (callId > 0);
    }
  }

  public void setCallId(long receiverId) {
    synchronized (INSTANCE) {
      callId = receiverId;
    }
  }

  public void setEnabled(boolean enable) {
    this.enabled = enable;
  }

  /**
   * Pauses polling until setCallId gives a new value; the task keeps re-arming and does no work in
   * between.
   */
  public void resetCallId() {
    setCallId(noCallId);
  }

  public void setPermitCallback(PermitCallback callback) {
    permitCallback = callback;
  }

  public void setCallListener(CallListener listener) {
    callListener = listener;
  }

  /**
   * Each call replaces session even when polling is already running, so the running task reads
   * the new session; only the first call creates the Handler and posts the task.
   */
  public synchronized void start() {
    session = new UserSession();

    if (handler != null) {
      return;
    }

    // 5秒ごとのポーリングタスク
    handler = new Handler();
    handler.post(pollTask = new Runnable() {
      @Override
      public void run() {
        if (handler == null || pollTask == null) {
          return;
        }

        // Any of these conditions being false skips the request for this tick and retries 5
        // seconds later.
        if (!CustomApplication.isInForeground()
            || !session.hasUserToken()
            || !AppConfig.INSTANCE.isVisible()
            || !enabled
            || callId == noCallId) {
          handler.postDelayed(pollTask, 5000);
          return;
        }

        // Reached with callId 0 or another non-positive value other than -1; only a positive id
        // selects status polling.
        if (hasCallId()) {
          new CallStatusTask(CustomApplication.appContext, callId, new CallStatusTask.StatusListener() {
            @Override
            public void onResult(CallStatusTask.StatusResult result) {
              if (handler == null || pollTask == null) {
                return;
              }
              if (result.success && permitCallback != null) {
                permitCallback.onPermitResult(result.status);
              }
              // Re-arming only after the response means at most one request is in flight, and the
              // next one starts 5 seconds after this result, not on a fixed clock.
              handler.postDelayed(pollTask, 5000);
            }
          }).execute();
        } else {
          // With no listener yet the tick just re-arms, so a later setCallListener is picked up
          // on a following tick.
          if (callListener == null) {
            handler.postDelayed(pollTask, 5000);
            return;
          }
          // Caller info is fetched only when at least one of the voice or video call permissions
          // is stored as true.
          SharedPreferences prefs = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
          if (prefs.getBoolean("is_call_phone_permit", false)
              || prefs.getBoolean("is_video_call_permit", false)) {
            new CallerInfoTask(CustomApplication.appContext, new CallerInfoTask.CallerInfoListener() {
              @Override
              public void onResult(final CallerInfoTask.CallerInfoResult result) {
                if (handler == null || pollTask == null) {
                  return;
                }

                // These are checked again because visibility, enabled or callId may have changed
                // while the request was running.
                if (AppConfig.INSTANCE.isVisible()
                    && enabled
                    && callId != noCallId
                    && result.success) {
                  if (callListener != null) {
                    callListener.onCallResult(result.info);
                  }
                }
                handler.postDelayed(pollTask, 5000);
              }
            }).execute();
          } else {
            handler.postDelayed(pollTask, 5000);
          }
        }
      }
    });
  }

  /**
   * The Handler task is not removed, so polling continues in caller-info mode; only the permit
   * callback is dropped.
   */
  public void stop() {
    setCallId(0);

    setPermitCallback(null);
  }

  public interface PermitCallback {
    public void onPermitResult(int status);
  }

  public interface CallListener {
    public void onCallResult(Chat info);
  }
}
