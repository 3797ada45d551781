/*
 * Standby screen for an incoming call pushed by notification, shown even over the lock screen.
 * onCreate validates the caller and send-time extras and turns the send time into the seconds left
 * to answer. It then shows the caller and starts a one-second ticker that closes the screen when
 * that time runs out. It also marks the push as read and listens for a "voip_push_cancel"
 * broadcast with this caller's id. Accepting relays the call through NotificationLeadActivity as
 * CALL_RECEIVE; declining cancels the push and hangs up through a loader. CallPermitManager is
 * disabled while this screen is resumed and enabled again on pause.
 */
package jp.garlero.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.api.MarkPushReadTask;

import app.loader.HangUpLoader;

import app.model.CallPermitManager;

import app.base.BaseActivity;

import app.model2.Chat;

import java.util.Timer;
import java.util.TimerTask;

import jp.garlero.R;

import app.util.PushNotifier;
import app.util.ProfileImageLoader;

import screen.ScreenType;

public class PushCallStandbyActivity extends BaseActivity {

    /**
     * Stays null on the early-exit paths; the receiver and the hang-up loader read its id.
     */
    private Chat callerInfo = null;
    private IntentFilter cancelFilter;
    private CallEndReceiver callEndReceiver;
    /**
     * Holds the seconds left to answer, as returned by PushNotifier.getRemainingCallSeconds, and
     * stays -1 until computed.
     */
    private long startTime = -1;
    /**
     * A java.util.Timer cannot be rescheduled once cancelled, so the ticker runs at most once per
     * activity instance.
     */
    private final Timer timer = new Timer();
    /**
     * Only touched on the timer thread, which increments it once per tick.
     */
    private int elapsedSeconds = 0;
    /**
     * Non-null once scheduled, so startTicker cannot schedule a second task.
     */
    private TimerTask ticker = null;


    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A relaunch from recents restarts the app at WelcomeActivity in a fresh task instead of
        // showing an old call.
        if (isLaunchedFromHistory()) {
            //再びウェルカム画面を実行する
            final Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(welcomeIntent);
            return;
        }
        if(redirected) return;
        setContentView(R.layout.activity_push_call_standby);

        callerInfo = (Chat) getIntent().getSerializableExtra("INTENT_KEY_PUSH_SEND_CALLER_INFO");
        // -1 marks a missing send time, which is rejected just below.
        long sendMilliSeconds = getIntent().getLongExtra("INTENT_KEY_PUSH_SEND_MILLI_SECONDS", -1);
        if(callerInfo == null){
            finish();
            return;
        }

        if(sendMilliSeconds < 0){
            finish();
            return;
        }
        startTime = PushNotifier.getRemainingCallSeconds(sendMilliSeconds);
        // A negative remaining time means the answer window has already passed.
        if(startTime < 0){
            finish();
            return;
        }

        if(callerInfo.imageUrl120 != null) {
            ProfileImageLoader imageLoader = new ProfileImageLoader((ImageView) findViewById(R.id.activity_push_call_standby_image), callerInfo.imageUrl120);
            imageLoader.load();
        }
        ((TextView)findViewById(R.id.activity_push_call_standby_user_name)).setText(callerInfo.userName);
        ((TextView)findViewById(R.id.activity_push_call_standby_detail_text))
                .setText(callerInfo.type.isVoiceCall()
                        ? R.string.activity_push_call_standby_call_text
                        : R.string.activity_push_call_standby_video_text);
        startTicker();
        // The result is ignored; onFetchResult is a no-op.
        new MarkPushReadTask(PushCallStandbyActivity::onFetchResult,
                callerInfo.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        callEndReceiver = new CallEndReceiver();
        cancelFilter = new IntentFilter("voip_push_cancel");
        // The receiver is only registered once every check has passed, so the early finish paths
        // leave callEndReceiver null.
        registerReceiver(callEndReceiver, cancelFilter);
    }

    private static void onFetchResult(MarkPushReadTask.PushReadCallback result){}

    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON      // スクリーンをONのまま保つ
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED      // ロックスクリーンの前に表示する
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);      // スクリーンをONにする
    }

    // 1秒ごとに経過秒数を数え、待受時間を超えたら画面を閉じる
    private void startTicker(){
        if(ticker != null) return;
        ticker = new TimerTask() {
            @Override
            public void run() {
                // Example: with startTime 3 the ticks give 1, 2, 3 and then 4, and 4 > 3 closes
                // the screen about four seconds after it opened.
                elapsedSeconds++;
                // Stops the timer if the screen is already closing for another reason, such as
                // accept or decline.
                if (isFinishing()) {
                    cancelTimer();
                    return;
                }
                if (startTime < elapsedSeconds) {
                    cancelTimer();
                    finish();
                }
            }
        };
        // The first tick comes one second after scheduling, then one tick every second.
        timer.schedule(ticker, 1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Allows call handling again once this screen is no longer in front.
        CallPermitManager.getInstance().setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Blocks call handling elsewhere while the standby screen is shown.
        CallPermitManager.getInstance().setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early finish paths, which never registered the receiver.
        if(callEndReceiver != null){
            unregisterReceiver(callEndReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Declining removes the call notification, starts the hang-up request under loader id 38
        // and closes the screen at once.
        PushNotifier.cancelCallPush(this);
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.restartLoader(38, null,
                new LoaderManager.LoaderCallbacks<HangUpLoader.HangUpResult>() {
                    @Override
                    public Loader<HangUpLoader.HangUpResult> onCreateLoader(int i, Bundle bundle) {
                        return new HangUpLoader(PushCallStandbyActivity.this, callerInfo.id);
                    }

                    @Override
                    public void onLoadFinished(Loader<HangUpLoader.HangUpResult> loader, HangUpLoader.HangUpResult hangUpResult) {
                        // The loader is destroyed once the hang-up returns; its result is not
                        // used.
                        LoaderManager.getInstance(PushCallStandbyActivity.this).destroyLoader(loader.getId());
                    }

                    @Override
                    public void onLoaderReset(Loader<HangUpLoader.HangUpResult> loader) {

                    }
                });

        finish();
    }

    public void onClickCancel(View v) {
        onBackPressed();
    }

    public void onClickOk(View v) {
        // Accepting hands the caller to NotificationLeadActivity as CALL_RECEIVE, which opens the
        // voice or video call screen.
        PushNotifier.cancelCallPush(this);
        Intent intent = new Intent(this, NotificationLeadActivity.class);
        intent.putExtra("notificationLeadType",
                NotificationLeadActivity.NotificationLeadType.CALL_RECEIVE);
        intent.putExtra("callerInfo", callerInfo);
        startActivity(intent);
        finish();
    }

    private void cancelTimer(){
        // Any runtime exception from the cancel is printed and swallowed so the tick thread keeps
        // going.
        try {
            timer.cancel();
        }catch (RuntimeException exception){
            exception.printStackTrace();
        }
    }

    public class CallEndReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           if(intent == null || callerInfo == null) return;
            long callPhoneId = intent.getLongExtra("call_phone_id", 0);
            // A broadcast without "call_phone_id" reads as 0; only a cancel for this caller's id
            // closes the screen.
            if(callerInfo.id == callPhoneId){
                finish();
            }
        }
    }

}
