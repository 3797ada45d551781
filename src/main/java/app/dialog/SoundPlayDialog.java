/*
 * Plays one audio URI in a dialog with a play/pause button, a seek bar counted in whole seconds,
 * and elapsed/total mm:ss labels. The constructor builds a GuardedMediaPlayer whose start() first
 * asks CallPermissionChecker, so playback is refused with a toast while a call is held.
 * Preparation is asynchronous: onPrepared sizes the seek bar and starts playback. A Runnable
 * reposted every 200 ms on the handler refreshes progress until stopTicking removes it.
 * Completion, errors, pausePlayback and dismiss all stop the ticker; dismiss also releases and
 * nulls the player.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import jp.garlero.R;

import kotlin.Pair;


public final class SoundPlayDialog extends Dialog {
    private final Handler handler;
    private final Runnable progressTicker;
    /**
     * Null after dismiss; every reader checks for null before use.
     */
    private SoundPlayDialog.GuardedMediaPlayer player;

    /**
     * These static accessors let the anonymous listeners in the constructor reach the private
     * handler, player and helpers.
     */
    public static final Handler getHandler(SoundPlayDialog dialog) {
        return dialog.handler;
    }

    public static final SoundPlayDialog.GuardedMediaPlayer getPlayer(SoundPlayDialog dialog) {
        return dialog.player;
    }

    public static final void startProgress(SoundPlayDialog dialog) {
        dialog.startTicking();
    }

    public static final void stopProgress(SoundPlayDialog dialog) {
        dialog.stopTicking();
    }

    public static final void updatePlayButton(SoundPlayDialog dialog) {
        dialog.refreshPlayIcon();
    }

    public static final void updateProgress(SoundPlayDialog dialog) {
        dialog.refreshProgress();
    }

    private final void startTicking() {
        // Posts the ticker to run at once; stopTicking's removeCallbacks drops every pending post
        // of it.
        this.handler.post(this.progressTicker);
    }

    private final void stopTicking() {
        this.handler.removeCallbacks(this.progressTicker);
    }

    private final void refreshPlayIcon() {
        Context context = this.getContext();
        SoundPlayDialog.GuardedMediaPlayer currentPlayer = this.player;
        boolean playing = false;
        Drawable drawable;

        if (currentPlayer != null) {
            playing = currentPlayer.isPlaying();
        }

        // The icon follows the player's real state, so a start refused by the permission check
        // still shows the play icon.
        drawable = ContextCompat.getDrawable(context, playing ? R.drawable.ic_pause : R.drawable.ic_play);
        ImageView playButton = (ImageView) this.findViewById(R.id.playButton);
        playButton.setImageDrawable(drawable);
    }

    private final void refreshProgress() {
        SoundPlayDialog.GuardedMediaPlayer currentPlayer = this.player;
        // Position is in milliseconds and the seek bar in whole seconds, e.g. 125400 ms gives 125,
        // shown as minute 2 and second 5. Without a player both sides of the check below are 0, so
        // nothing changes.
        int seconds = (currentPlayer != null ? currentPlayer.getCurrentPosition() : 0) / 1000;
        if (seconds >= 0) {
            currentPlayer = this.player;
            if (seconds < (currentPlayer != null ? currentPlayer.getDuration() : 0)) {
                SeekBar seekBar = (SeekBar) this.findViewById(R.id.seekBar);
                Intrinsics.checkNotNullExpressionValue(seekBar, "seekBar");
                seekBar.setProgress(seconds);
                int ss = seconds % 60;
                int mm = seconds / 60;
                TextView elapsedView = (TextView) this.findViewById(R.id.elapsedTv);
                Intrinsics.checkNotNullExpressionValue(elapsedView, "elapsedTv");
                elapsedView.setText((CharSequence) this.getContext().getString(R.string.media_seconds_label, new Object[]{mm, ss}));
            }
        }
    }

    @Override
    public void dismiss() {
        // The ticker is removed before release so no queued tick queries a released player;
        // nulling the field makes later play-button clicks return early.
        this.stopTicking();
        SoundPlayDialog.GuardedMediaPlayer currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.release();
        }

        this.player = null;
        super.dismiss();
    }

    /**
     * Does nothing unless audio is playing; otherwise it stops ticking, pauses and switches the
     * icon back to play.
     */
    public final void pausePlayback() {
        SoundPlayDialog.GuardedMediaPlayer currentPlayer = this.player;
        if (currentPlayer != null) {
            if (currentPlayer.isPlaying()) {
                this.stopTicking();
                currentPlayer = this.player;
                if (currentPlayer != null) {
                    currentPlayer.pause();
                }

                this.refreshPlayIcon();
            }
        }

    }

    static {
        new SoundPlayDialog.Companion((DefaultConstructorMarker) null);
    }

    public SoundPlayDialog(Context context, String path) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(path, "path");
        // The permission checker gates every start(), including the automatic one in onPrepared
        // and the one from the play button.
        this.player = new SoundPlayDialog.GuardedMediaPlayer(context, new CallPermissionChecker(context));
        this.handler = new Handler();
        // Refreshes progress, then reposts itself 200 ms later, so it keeps running until
        // stopTicking removes it.
        this.progressTicker = new Runnable() {
            @Override
            public void run() {
                SoundPlayDialog.this.refreshProgress();
                SoundPlayDialog.getHandler(SoundPlayDialog.this).postDelayed((Runnable) this, 200L);
            }
        };
        // 1 is Window.FEATURE_NO_TITLE and must come before setContentView; -1 and -2 are
        // MATCH_PARENT and WRAP_CONTENT.
        this.requestWindowFeature(1);
        this.setContentView(R.layout.dialog_sound_play);
        Window window = this.getWindow();
        if (window != null) {
            window.setLayout(-1, -2);
        }

        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        // Usage 1 is USAGE_MEDIA and content type 2 is CONTENT_TYPE_MUSIC; the attributes are
        // applied before prepareAsync.
        attributesBuilder.setUsage(1);
        attributesBuilder.setContentType(2);
        AudioAttributes audioAttributes = attributesBuilder.build();
        SoundPlayDialog.GuardedMediaPlayer currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.setAudioAttributes(audioAttributes);
        }

        currentPlayer = this.player;
        if (currentPlayer != null) {
            try {
                currentPlayer.setDataSource(context, Uri.parse(path));
            } catch (IOException e) {
                // A read failure leaves the constructor unchecked through sneakyThrow, so callers
                // receive the IOException itself.
                throw sneakyThrow(e);
            }
        }

        currentPlayer = this.player;
        if (currentPlayer != null) {
            // Preparation runs in the background and reports back through the listeners set below.
            currentPlayer.prepareAsync();
        }

        currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.setOnPreparedListener((MediaPlayer.OnPreparedListener) (new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer it) {
                    Intrinsics.checkNotNullExpressionValue(it, "it");
                    // The duration in ms becomes whole seconds for the seek bar max, e.g. 95000 ms
                    // gives max 95 and a total label of 1 minute 35 seconds; a negative duration,
                    // which MediaPlayer reports when none is known, skips this.
                    int totalSec = it.getDuration() / 1000;
                    if (totalSec >= 0) {
                        SeekBar seekBar = (SeekBar) SoundPlayDialog.this.findViewById(R.id.seekBar);
                        Intrinsics.checkNotNullExpressionValue(seekBar, "seekBar");
                        seekBar.setMax(totalSec);
                        seekBar = (SeekBar) SoundPlayDialog.this.findViewById(R.id.seekBar);
                        Intrinsics.checkNotNullExpressionValue(seekBar, "seekBar");
                        seekBar.setProgress(0);
                        int ss = totalSec % 60;
                        int mm = totalSec / 60;
                        TextView totalView = (TextView) SoundPlayDialog.this.findViewById(R.id.totalTv);
                        Intrinsics.checkNotNullExpressionValue(totalView, "totalTv");
                        String totalLabel = context.getString(R.string.media_seconds_label, new Object[]{mm, ss});
                        totalView.setText((CharSequence) totalLabel);
                    }

                    // Playback starts by itself once prepared, through the guarded start; the
                    // ticker and icon update run even when that start is refused.
                    if (!it.isPlaying()) {
                        it.start();
                        SoundPlayDialog.startProgress(SoundPlayDialog.this);
                        SoundPlayDialog.updatePlayButton(SoundPlayDialog.this);
                    }

                }
            }));
        }

        currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) (new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer it) {
                    // Stops the ticker and does one last progress refresh; the play button later
                    // rewinds when the position equals the duration.
                    SoundPlayDialog.stopProgress(SoundPlayDialog.this);
                    SoundPlayDialog.updatePlayButton(SoundPlayDialog.this);
                    SoundPlayDialog.updateProgress(SoundPlayDialog.this);
                }
            }));
        }

        currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.setOnErrorListener((MediaPlayer.OnErrorListener) (new MediaPlayer.OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // An error shows a separate error dialog and dismisses this one, which
                    // releases the player; returning true marks the error handled, so MediaPlayer
                    // does not also call the completion listener.
                    ErrorDialogBuilder errorDialog = new ErrorDialogBuilder(context, context.getString(R.string.dialog_common_title_err), context.getString(R.string.media_message_sound_play_dialog_error_message), null);
                    errorDialog.show();
                    SoundPlayDialog.stopProgress(SoundPlayDialog.this);
                    SoundPlayDialog.updatePlayButton(SoundPlayDialog.this);
                    SoundPlayDialog.this.dismiss();
                    return true;
                }
            }));
        }

        ((ImageView) this.findViewById(R.id.playButton)).setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Integer duration = null;
                MediaPlayer mediaPlayer;
                // Toggle: a playing player is paused and the ticker stopped; otherwise playback
                // resumes.
                if (SoundPlayDialog.getPlayer(SoundPlayDialog.this) != null && SoundPlayDialog.getPlayer(SoundPlayDialog.this)
                        .isPlaying()) {
                    SoundPlayDialog.stopProgress(SoundPlayDialog.this);
                    mediaPlayer = SoundPlayDialog.getPlayer(SoundPlayDialog.this);
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                } else {
                    // After dismiss the player is null, so the click does nothing, not even an
                    // icon update.
                    if (SoundPlayDialog.getPlayer(SoundPlayDialog.this) == null) {
                        return;
                    }

                    mediaPlayer = SoundPlayDialog.getPlayer(SoundPlayDialog.this);
                    Integer position;
                    if (mediaPlayer != null) {
                        position = mediaPlayer.getCurrentPosition();
                    } else {
                        position = null;
                    }

                    MediaPlayer durationSource = SoundPlayDialog.getPlayer(SoundPlayDialog.this);
                    if (durationSource != null) {
                        duration = durationSource.getDuration();
                    }

                    // A position equal to the duration means playback reached the end, so it
                    // rewinds first; e.g. 95000 of 95000 ms seeks to 0 and refreshes the labels.
                    if (Intrinsics.areEqual(position, duration)) {
                        mediaPlayer = SoundPlayDialog.getPlayer(SoundPlayDialog.this);
                        if (mediaPlayer != null) {
                            mediaPlayer.seekTo(0);
                        }

                        SoundPlayDialog.updateProgress(SoundPlayDialog.this);
                    }

                    mediaPlayer = (MediaPlayer) SoundPlayDialog.getPlayer(SoundPlayDialog.this);
                    if (mediaPlayer != null) {
                        // This goes through GuardedMediaPlayer.start, which may refuse and toast;
                        // the ticker and icon update below run regardless, and the icon reflects
                        // the real state.
                        mediaPlayer.start();
                    }

                    SoundPlayDialog.startProgress(SoundPlayDialog.this);
                }

                SoundPlayDialog.updatePlayButton(SoundPlayDialog.this);
            }
        }));
        ((SeekBar) this.findViewById(R.id.seekBar)).setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) (new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ticking pauses while the thumb is dragged so refreshProgress does not move it
                // under the finger.
                SoundPlayDialog.stopProgress(SoundPlayDialog.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == null) {
                    return;
                }
                MediaPlayer mediaPlayer = SoundPlayDialog.getPlayer(SoundPlayDialog.this);
                if (mediaPlayer != null && seekBar.getMax() > 0) {
                    MediaPlayer durationSource = SoundPlayDialog.getPlayer(SoundPlayDialog.this);
                    int duration = durationSource != null ? durationSource.getDuration() : 0;
                    // Maps seconds back to ms by ratio, e.g. progress 30 of 120 on 120000 ms gives
                    // 30000. A max of 0 skips the seek.
                    mediaPlayer.seekTo((int) ((long) duration * seekBar.getProgress() / seekBar.getMax()));
                }

                // Ticking resumes and the icon refreshes after the drag even when no seek
                // happened.
                SoundPlayDialog.startProgress(SoundPlayDialog.this);
                SoundPlayDialog.updatePlayButton(SoundPlayDialog.this);
            }
        }));
        TextView labelView = (TextView) this.findViewById(R.id.elapsedTv);
        Intrinsics.checkNotNullExpressionValue(labelView, "elapsedTv");
        // Both labels show zero until onPrepared fills in the total and the ticker fills in the
        // elapsed time.
        String zeroLabel = context.getString(R.string.media_seconds_label, new Object[]{0, 0});
        labelView.setText((CharSequence) zeroLabel);
        labelView = (TextView) this.findViewById(R.id.totalTv);
        Intrinsics.checkNotNullExpressionValue(labelView, "totalTv");
        labelView.setText((CharSequence) context.getString(R.string.media_seconds_label, new Object[]{0, 0}));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * A MediaPlayer subclass whose start() asks a PlayPermissionChecker first; it overrides no
     * other MediaPlayer method.
     */
    public static final class GuardedMediaPlayer extends MediaPlayer {
        private final Context context;
        private final PlayPermissionChecker permissionChecker;

        // Starts playback only when the checker allows it; otherwise shows its message.
        @Override
        public void start() {
            Pair<Boolean, String> result;
            SoundPlayDialog.GuardedMediaPlayer.PlayPermissionChecker checker = this.permissionChecker;
            if (checker != null) {
                result = checker.checkPermission();
            } else {
                result = null;
            }

            // A null checker or a null result counts as refused; only a result whose first value
            // is true reaches the real start.
            if (result != null && result.getFirst().booleanValue()) {
                super.start();
                return;
            }

            CharSequence message = null;
            if (result != null) {
                message = result.getSecond();
            }

            // A refusal with a null or empty message stays silent.
            if (message != null && message.length() != 0) {
                Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The checker may be null, in which case start() never plays.
         */
        public GuardedMediaPlayer(Context context, SoundPlayDialog.GuardedMediaPlayer.PlayPermissionChecker permissionChecker) {
            super();
            Intrinsics.checkNotNullParameter(context, "context");
            this.context = context;
            this.permissionChecker = permissionChecker;
        }

        public interface PlayPermissionChecker {
            /**
             * Returns whether playback may start and, when refused, an optional message to toast.
             */
            Pair<Boolean, String> checkPermission();
        }
    }
}
