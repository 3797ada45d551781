/*
 * A full-screen video layout that plays only the section between an optional start and end
 * position. The prepared wrapper seeks to startPosition and starts positionChecker, which reposts
 * itself on the view's Handler every 100 ms; on reaching endPosition (or the duration) it notifies
 * onOverwriteCompletionListener, rewinds, and pauses or restarts. setOnCompletionListener stores
 * its listener for that range end and also wraps it for natural completion. Releasing the seek bar
 * clamps it into the range. Marking the view destroyed stops the loop at its next tick.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.SeekBar;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/** 部分再生動画ビュー */
public final class RangeVideoView extends CustomFullscreenVideoLayout {
    /**
     * Once true, positionChecker returns without reposting itself, which ends the polling loop.
     */
    private boolean pisDestroy;
    /**
     * Null start means 0; null end means the full duration, as used by positionChecker.
     */
    private Integer startPosition;
    private Integer endPosition;
    /**
     * Called by positionChecker with a null MediaPlayer at the range end; setOnCompletionListener
     * also assigns it.
     */
    private MediaPlayer.OnCompletionListener onOverwriteCompletionListener;
    // 再生位置が終了位置に達したら開始位置へ戻す
    private final Runnable positionChecker;

    public RangeVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.positionChecker = new Runnable() {
            @Override
            public void run() {
                // This early return skips the postDelayed below, so a destroyed view is never
                // checked again.
                if (isDestroyed()) return;

                if (isPlaying()) {
                    int currentPosition = getCurrentPosition();
                    Integer endPosition = getEndPosition();
                    // With endPosition 5000 and current position 5080 the range is finished;
                    // without endPosition, getDuration is the limit.
                    int end = endPosition != null ? endPosition : getDuration();
                    if (currentPosition >= end) {
                        MediaPlayer.OnCompletionListener onOverwriteCompletionListener = getOnOverwriteCompletionListener();
                        if (onOverwriteCompletionListener != null) {
                            // The listener receives null instead of a player, so it must not use
                            // its argument.
                            onOverwriteCompletionListener.onCompletion((MediaPlayer)null);
                        }

                        // Non-looping playback pauses and rewinds to the start; looping playback
                        // rewinds, calls stop through restartPlaybackOf and then start again.
                        if (!isLooping()) {
                            pause();
                        }
                        RangeVideoView view = RangeVideoView.this;
                        Integer startPosition = view.getStartPosition();
                        view.seekTo(startPosition != null ? startPosition : 0);
                        if (isLooping()) {
                            RangeVideoView.restartPlaybackOf(RangeVideoView.this);
                            start();
                        }
                    }
                }
                // Reposts every 100 ms while not destroyed, even when paused; getHandler is only
                // non-null while the view is attached to a window.
                getHandler().postDelayed((Runnable)this, 100L);
            }
        };
    }

    /**
     * Kotlin default-argument constructor: mask bit 2 replaces attrs with null and bit 4 replaces
     * defStyle with 0; the two-argument constructor passes 4, so defStyle becomes 0.
     */
    public RangeVideoView(Context context, AttributeSet attrs, int defStyle, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyle);
    }

    public RangeVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, (DefaultConstructorMarker)null);
    }

    public static final void schedulePositionCheckOf(RangeVideoView view) {
        view.schedulePositionCheck();
    }

    public static final void restartPlaybackOf(RangeVideoView view) {
        view.stop();
    }

    /**
     * The first check runs 100 ms after this call; positionChecker then keeps reposting itself.
     */
    private final void schedulePositionCheck() {
        this.getHandler().postDelayed(this.positionChecker, 100L);
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener preparedListener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer player) {
                // Seeks to the range start before the caller's listener runs, so the caller sees
                // the player already positioned.
                if (getStartPosition() != null) {
                    RangeVideoView view = RangeVideoView.this;
                    Integer startPosition = view.getStartPosition();

                    view.seekTo(startPosition);
                }

                RangeVideoView.schedulePositionCheckOf(RangeVideoView.this);
                MediaPlayer.OnPreparedListener listener = preparedListener;
                if (listener != null) {
                    listener.onPrepared(player);
                }
            }
        });
    }

    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener completionListener) {
        // The same listener also fires when positionChecker reaches endPosition, not only when the
        // media itself completes.
        this.onOverwriteCompletionListener = completionListener;
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer player) {
                // On natural completion the view rewinds to startPosition when one is set;
                // otherwise it stays at the end.
                if (getStartPosition() != null) {
                    RangeVideoView view = RangeVideoView.this;
                    Integer startPosition = view.getStartPosition();

                    view.seekTo(startPosition);
                }

                MediaPlayer.OnCompletionListener listener = completionListener;
                if (listener != null) {
                    listener.onCompletion(player);
                }
            }
        });
    }

    /**
     * Clamps after a drag: with start 2000, end 8000 and release at 9000, both progress and
     * playback go to 8000. Seek-bar progress is compared with positions in the same units.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        if (seekBar != null) {
            int progress = seekBar.getProgress();
            Integer position = this.startPosition;
            if (position != null) {
                if (progress < position) {
                    seekBar.setProgress(position);
                    this.seekTo(position);
                }
            }

            position = this.endPosition;
            if (position != null) {
                if (progress > position) {
                    seekBar.setProgress(position);
                    this.seekTo(position);
                }
            }
        }
    }

    /**
     * Same effect as setDestroy(true); setDestroy(false) does not restart a loop that has already
     * stopped.
     */
    public final void markDestroyed() {
        this.pisDestroy = true;
    }

    public final boolean isDestroyed() {
        return this.pisDestroy;
    }

    public final void setDestroy(boolean destroy) {
        this.pisDestroy = destroy;
    }

    public final Integer getStartPosition() {
        return this.startPosition;
    }

    public final void setStartPosition(Integer value) {
        this.startPosition = value;
        // Seeks at once to the new start; null only clears the stored value.
        if (value != null) this.seekTo(value);
    }

    public final Integer getEndPosition() {
        return this.endPosition;
    }

    public final void setEndPosition(Integer value) {
        this.endPosition = value;
        // Moves playback only when it is already past the new end: at 7000 with end 6000 it seeks
        // to 6000.
        if (value != null && Intrinsics.compare(this.getCurrentPosition(), value) > 0) {
            this.seekTo(value);
        }
    }

    public final MediaPlayer.OnCompletionListener getOnOverwriteCompletionListener() {
        return this.onOverwriteCompletionListener;
    }

    public final void setOnOverwriteCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.onOverwriteCompletionListener = onCompletionListener;
    }
}
