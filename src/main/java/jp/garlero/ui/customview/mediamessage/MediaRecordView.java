/*
 * A press-and-hold voice recorder view. Pressing the button starts a MediaRecorder that writes AAC
 * in MPEG-4 to a cache file, and a one-second timer that shows the elapsed seconds. Releasing or
 * cancelling the touch stops it. The touch listener tracks whether the finger is inside the view's
 * screen bounds, and that flag decides the outcome at stop: outside means cancel, inside with at
 * least 3 seconds means saved, and anything shorter shows a toast and cancels. The flags
 * recording, touchInside and pendingStop are shared by the touch listener, the timer ticks posted
 * to the main handler and the stop path.
 */
package jp.garlero.ui.customview.mediamessage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.model.CallPermitManager;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.util2.Logger;

@SuppressLint("ClickableViewAccessibility")
final public class MediaRecordView extends ConstraintLayout {

    /**
     * Callbacks fire in this order: onRecordStart when recording begins, then onRecordEnter and
     * onRecordLeave as the finger crosses the view bounds, then onRecordSaved or onRecordCancel
     * from each stop that gets past the guards.
     */
    public interface RecordListener {
        void onRecordStart();
        void onRecordEnter();
        void onRecordSaved(String savePath, int elapsedSeconds);
        void onRecordCancel();
        void onRecordLeave();
    }
    private MediaRecorder recorder;
    /**
     * Every recording writes to this same cache file, and onRecordSaved hands out this path, so a
     * listener must use the file before the next recording starts.
     */
    private String savePath = new File(getContext().getCacheDir(), "temp_audio.mp4").getPath();
    private Timer timer;
    private TimerTask timerTask;
    private TextView secondsText;
    private ImageButton recordButton;
    private RecordListener recordListener;
    public RecordListener getRecordListener() { return recordListener; }
    public void setRecordListener(RecordListener listener) {
        this.recordListener = listener;
    }
    /**
     * Counted by timer ticks, not read from the recorder, so it holds whole seconds since the
     * press; startTimer resets it to 0.
     */
    private int elapsedSeconds;
    private boolean recording = false;
    private boolean touchInside = false;
    /**
     * True while a deferred stop is waiting, so further non-instant stop requests are ignored
     * until it runs.
     */
    private boolean pendingStop = false;

    public MediaRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final View view  = inflate(getContext(), R.layout.view_media_record, this);
        // The root consumes every touch so that presses on the panel do not reach views behind it.
        view.setOnTouchListener(ConsumeTouchListener.instance);
        secondsText = view.findViewById(R.id.media_record_seconds);
        recordButton= view.findViewById(R.id.media_record_button);
        recordButton.setOnTouchListener(new RecordTouchListener(this));
    }

    public MediaRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final View view  = inflate(getContext(), R.layout.view_media_record, this);
        view.setOnTouchListener(ConsumeTouchListener.instance);
        secondsText = view.findViewById(R.id.media_record_seconds);
        recordButton= view.findViewById(R.id.media_record_button);
        recordButton.setOnTouchListener(new RecordTouchListener(this));
    }

    /**
     * Only cancels the Timer; callers must also null timerTask, because startTimer refuses to
     * start while it is set.
     */
    private void cancelTimer() {
        try {
            if(timer != null) {
                timer.cancel();
            }
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
    }
    private void startTimer() {
        // A live task means a timer is already running, so a second one is never scheduled.
        if(timerTask != null) return;

        elapsedSeconds = 0;
        secondsText.setText(getContext().getString(R.string.media_record_record_sec, elapsedSeconds));
        secondsText.setVisibility(View.VISIBLE);
        // The TimerTask runs on the Timer's own thread, so each tick posts to the view's handler
        // and the counter and text change on the main thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                android.os.Handler handler = getHandler();
                // While the view is detached there is no handler, so this tick is skipped.
                if(handler == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        elapsedSeconds++;
                        secondsText.setText(getContext().getString(R.string.media_record_record_sec, elapsedSeconds));
                        // Covers a tick that arrives after recording has ended, stopping the timer
                        // from that side as well.
                        if(!recording) {
                            cancelTimer();
                            timerTask = null;
                        }
                    }
                });
            }
        };
        timer = new Timer();
        // The first tick comes after 1000 ms and then every 1000 ms, so elapsedSeconds is 0 for
        // the first second.
        timer.schedule(timerTask, 1000, 1000);
    }

    // 録音中だったらストップ。ストップから少しの間はキューに
    void stopRecording(boolean isInstantly) {
        if(!recording && !isInstantly) return;
        if(pendingStop && !isInstantly) return;

        // Example: a 0.3 s press leaves elapsedSeconds at 0, so the stop is deferred 500 ms. It
        // then runs instantly with the counter still 0, so an inside release gives the toast and a
        // cancel.
        if(elapsedSeconds == 0 && !isInstantly) {
            // 0秒のときは少し待ってから強制的に停止する
            pendingStop = true;
            postDelayed(new Runnable() {
                @Override
                public void run() { stopRecording(true); }
            }, 500);
            return;
        }

        pendingStop = false;

        // The recorder is null when prepare or start failed, and then there is nothing to stop or
        // release.
        if(recorder != null) {
            recorder.stop();
            recorder.release();
        }
        recording = false;
        recordButton.setBackgroundResource(R.drawable.button_circle_recorder_background);
        recordButton.setColorFilter(ContextCompat.getColor(CustomApplication.appContext, R.color.gray));
        cancelTimer();
        timerTask = null;
        secondsText.setVisibility(View.INVISIBLE);
        recorder = null;

        // Example: after 4 ticks with the finger inside, onRecordSaved gets (savePath, 4). After 2
        // ticks, a toast is shown and then a cancel. With the finger outside, it cancels at any
        // length.
        if(!touchInside) {
            if(recordListener != null) recordListener.onRecordCancel();
        } else if(elapsedSeconds >= 3) {
            if(recordListener != null) recordListener.onRecordSaved(savePath, elapsedSeconds);
        } else {
            Toast.makeText(getContext(), R.string.media_record_min_error, Toast.LENGTH_SHORT).show();
            if(recordListener != null) recordListener.onRecordCancel();
        }
    }
    private void startRecording() {

        CallPermitManager callPhoneReceiveService = CallPermitManager.getInstance();

        // No recording starts while CallPermitManager reports a call id; the user only gets a
        // toast.
        if(callPhoneReceiveService.hasCallId()) {
            Toast.makeText(getContext(), R.string.activity_call_phone_now_calling_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if(recording) return;
        recordButton.setBackgroundResource(R.drawable.button_circle_recorder_background_touch);
        recordButton.setColorFilter(
                ContextCompat.getColor(CustomApplication.appContext, R.color.app_primary_color)
        );

        // The timer, the flag and onRecordStart come before the recorder is prepared, so the
        // failure path below has a started state to undo through stopRecording.
        startTimer();
        recording = true;
        if(recordListener != null) recordListener.onRecordStart();

        MediaRecorder mediaRecorder = new MediaRecorder();
        // At 60000 ms the info listener calls stopRecording(false), which at about 60 ticks with
        // the finger inside ends in onRecordSaved.
        mediaRecorder.setMaxDuration(60000);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(savePath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording(false);
                }
            }
        });
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Assigned only after start succeeds, so the stop path never calls stop on a recorder
            // that did not start.
            recorder = mediaRecorder;
        } catch (IOException | RuntimeException e) {
            // The failed recorder is released and the started state is undone through the instant stop path.
            Logger.logException(e);
            mediaRecorder.release();
            stopRecording(true);
        }
    }

    /**
     * It is static and holds the view explicitly, so it reaches the private state through that
     * reference.
     */
    private static class RecordTouchListener implements OnTouchListener {
        final MediaRecordView recordView;
        RecordTouchListener(MediaRecordView recordView) { this.recordView = recordView; }
        @Override public boolean onTouch(View v, MotionEvent event) {
            // タッチされた場所が外側かどうか判断
            int[] recorderLocation = new int[2];
            recordView.getLocationOnScreen(recorderLocation);
            // The bounds are the whole record view's screen rectangle, compared with raw screen
            // coordinates and with the edges counted as inside.
            boolean inLeftRange = recorderLocation[0] <= event.getRawX()
                    && recorderLocation[0] + recordView.getWidth() >= event.getRawX();
            boolean inTopRange = recorderLocation[1] <= event.getRawY()
                    && recorderLocation[1] + recordView.getHeight() >= event.getRawY();
            boolean prevTouchInside = recordView.touchInside;
            recordView.touchInside = inLeftRange && inTopRange;
            // onRecordEnter and onRecordLeave fire only when the inside state changes, not on
            // every move event.
            if(prevTouchInside != recordView.touchInside) {
                if(recordView.touchInside) {
                    if(recordView.getRecordListener() != null) {
                        recordView.getRecordListener().onRecordEnter();
                    }
                } else {
                    if(recordView.getRecordListener() != null) {
                        recordView.getRecordListener().onRecordLeave();
                    }
                }
            }

            // Moves only update touchInside; DOWN starts, and UP or CANCEL asks for a non-instant
            // stop.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    recordView.startRecording();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    recordView.stopRecording(false);
                    break;
            }

            // The event is passed on to the button's own onTouchEvent so it keeps its normal touch
            // handling; with a null view the touch counts as consumed.
            return v == null || v.onTouchEvent(event);
        }
    }

    private static class ConsumeTouchListener implements OnTouchListener {
        static final ConsumeTouchListener instance = new ConsumeTouchListener();
        @Override public boolean onTouch(View v, MotionEvent event) { return true; }
    }
}
