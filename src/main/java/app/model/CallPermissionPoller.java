/*
 * Keeps one process-wide poller that, once started, reruns a permission check about once a minute
 * on the thread that called start. Each run reschedules itself after 60000 ms without checking
 * while the app is in the background, no user token is stored, the active flag is off, or neither
 * of the two permission preferences is true. Otherwise it launches the check task on the thread
 * pool, and the next run is scheduled only from that task's callback, so checks run one after
 * another rather than overlapping.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import app.api.CallPermissionCheckTask;

import jp.garlero.util.app.CustomApplication;

public class CallPermissionPoller {
    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach the
     * poller.
     */
    private static CallPermissionPoller instance = new CallPermissionPoller();
    private UserSession session;
    /**
     * Non-null once start has run, and start treats it as the "already polling" marker.
     */
    private Handler handler = null;
    private Runnable pollTask = null;
    private boolean active = false;

    private CallPermissionPoller() {
    }

    public static CallPermissionPoller getInstance() {
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * 通話許可ステータスのポーリングを始める。
     */
    public synchronized void start() {
        // The session is replaced on every call, even when polling is already running, so later
        // runs read the newest session.
        this.session = new UserSession();
        if (handler != null) {
            return;
        }
        // Created without a looper, so it binds to the calling thread's looper; start must be
        // called from a thread that has one, such as the main thread.
        handler = new Handler();
        pollTask = new Runnable() {
            @Override
            public void run() {
                if (handler == null || pollTask == null) {
                    return;
                }

                // フォアグラウンドのときだけ、ポーリングを動かす。
                if (!CustomApplication.isInForeground()) {
                    handler.postDelayed(pollTask, 60000);
                    return;
                }

                // ログイン中でない場合は、ポーリングを動かさない
                if (!session.hasUserToken()) {
                    handler.postDelayed(pollTask, 60000);
                    return;
                }

                // アクティブでない場合は、ポーリングを動かさない
                if (!active) {
                    handler.postDelayed(pollTask, 60000);
                    return;
                }

                // 通話・ビデオ通話のどちらも許可されていない場合は、ポーリングを動かさない
                SharedPreferences pref = CustomApplication.appContext.getSharedPreferences(
                        "postme_pref", Context.MODE_PRIVATE);
                boolean isCallPhonePermit = pref.getBoolean("is_call_phone_permit", false);
                boolean isVideoCallPermit = pref.getBoolean("is_video_call_permit", false);
                if (!isCallPhonePermit && !isVideoCallPermit) {
                    handler.postDelayed(pollTask, 60000);
                    return;
                }

                final CallPermissionCheckTask task =
                        new CallPermissionCheckTask(CustomApplication.appContext, false,
                                new CallPermissionCheckTask.TaskCallback() {
                                    @Override
                                    public void onResult(CallPermissionCheckTask.TaskResult result) {
                                        // Rescheduling waits for the result, so a slow check
                                        // delays the next one instead of overlapping it.
                                        handler.postDelayed(pollTask, 60000);
                                    }
                                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        handler.post(pollTask);
    }
}
