/*
 * Plays one video from a path given in the Intent, optionally limited by start and end seconds,
 * and restarts it 250 ms after each completion. The nested builder writes the extras and onCreate
 * reads them, wiring up the RangeVideoView's prepare, completion, error, back, play-toggle and
 * playback-guard callbacks. The guard refuses playback while CallPermitManager holds a call id.
 * onPause tries to stop playback and onDestroy marks the view destroyed, both skipped when
 * redirected is set, since no layout exists then.
 */
package jp.garlero.ui.activity.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.base.BaseActivity;


import java.util.HashMap;

import jp.garlero.R;
import jp.garlero.ui.customview.CustomFullscreenVideoLayout;
import jp.garlero.ui.customview.RangeVideoView;

import kotlin.Pair;
import kotlin.TuplesKt;

import screen.ScreenType;

import app.model.CallPermitManager;

public final class VideoPlayActivity extends BaseActivity {

    public static final VideoIntentBuilder intentBuilder = new VideoIntentBuilder();

    public static final class VideoIntentBuilder {

        private VideoIntentBuilder() {
        }

        /**
         * Leaves out the range extras, which onCreate then reads as -1, meaning no bound.
         */
        public final Intent createSimpleIntent(Context context, String videoPath, boolean isOwnMedia) {
            Intent intent = new Intent(context, VideoPlayActivity.class);
            intent.putExtra("video_path", videoPath);
            intent.putExtra("is_own_media", isOwnMedia);
            return intent;
        }

        /**
         * A null startSecond or endSecond reads back as -1 in onCreate and leaves that end
         * unbounded. For example, (path, null, 10) sets only an end position of 10.
         */
        public final Intent createRangeIntent(Context context, String videoPath, Integer startSecond, Integer endSecond, boolean isOwnMedia) {
            Intent intent = new Intent(context, VideoPlayActivity.class);
            intent.putExtra("video_path", videoPath);
            intent.putExtra("start_second", startSecond);
            intent.putExtra("end_second", endSecond);
            intent.putExtra("is_own_media", isOwnMedia);
            return intent;
        }

        /**
         * Treats the video as the user's own, so the secure flag is not set.
         */
        public final Intent createRangeIntent(Context context, String videoPath, Integer startSecond, Integer endSecond) {
            return createRangeIntent(context, videoPath, startSecond, endSecond, true);
        }
    }

    private HashMap<Integer, View> viewCache;

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    /**
     * Keeps views by id after the first lookup. A null result does not stick, so a missing view is
     * searched for on each call.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (redirected) {
            return;
        }
        setContentView(R.layout.activity_video_play);

        // Block screenshots of media that isn't the user's own
        boolean isOwnMedia = getIntent().getBooleanExtra("is_own_media", false);
        // A missing extra reads as false and turns on the secure flag.
        if (!isOwnMedia) {
            Window window = getWindow();
            if (window != null) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                );
            }
        }

        String videoPath = getIntent().getStringExtra("video_path");
        // Without a path the layout stays, but no video source or listener is set.
        if (videoPath == null) {
            return;
        }

        // -1 is the no-bound sentinel, tested with >= 0 in the prepared callback.
        int startSecond = getIntent().getIntExtra("start_second", -1);
        int endSecond = getIntent().getIntExtra("end_second", -1);

        RangeVideoView videoView = (RangeVideoView) findCachedViewById(R.id.videoView);

        try {
            videoView.setVideoURI(Uri.parse(videoPath));
        } catch (java.io.IOException e) {
            // Kotlin did not check this exception; it still ends the screen as before.
            throw new RuntimeException(e);
        }

        // The range is applied only once the player is prepared, then playback starts. A value of
        // 0 counts as a real bound.
        videoView.setOnPreparedListener(player -> {
            if (startSecond >= 0) {
                videoView.setStartPosition(startSecond);
            }
            if (endSecond >= 0) {
                videoView.setEndPosition(endSecond);
            }
            videoView.start();
        });
        videoView.setOnCompletionListener(player -> {
            // Restarts the same video after a 250 ms delay, making it loop. The Handler is tied to
            // the thread running this callback.
            new Handler().postDelayed(() -> {
                videoView.start();
            }, 250L);

        });
        // Returning true reports the error as handled once the error view is shown.
        videoView.setOnErrorListener((player, what, extra) -> {
            ((LinearLayout) findCachedViewById(R.id.errorView)).setVisibility(View.VISIBLE);
            return true;
        });

        videoView.setBackBtnListener(view -> {
            onBackPressed();
        });

        // Toggles on the current playing state, so one button serves as both play and pause.
        videoView.setPlayIconBtnListener(view -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });

        // Returns (allowed, message). While CallPermitManager has a call id, allowed is false and
        // the message is the call-in-progress string; otherwise allowed is true and the message is
        // null.
        videoView.setCustomFullscreenVideoListener(new CustomFullscreenVideoLayout.PlaybackGuard() {
            @Override
            public Pair<Boolean, String> checkPlayback() {
                boolean isOk = !CallPermitManager.getInstance().hasCallId();
                String message = isOk ? null : getString(R.string.activity_call_phone_now_calling_error);
                return TuplesKt.to(isOk, message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when redirected, since no layout was inflated in that case.
        if (redirected) {
            return;
        }
        ((RangeVideoView) findCachedViewById(R.id.videoView)).markDestroyed();
    }

    public final void onClickBackBtn(View view) {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped when redirected, since no layout was inflated in that case.
        if (redirected) {
            return;
        }
        RangeVideoView videoView = (RangeVideoView) findCachedViewById(R.id.videoView);
        // start() goes through the playback guard first; a video left playing is then paused.
        videoView.start();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

}
