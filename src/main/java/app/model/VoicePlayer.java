/*
 * Wraps a MediaPlayer that starts preparing the given URL as soon as it is built and records when
 * preparation completes. A self-reposting runnable on a Handler reports the remaining playback
 * time every 200 ms between startProgressUpdates and stopProgressUpdates. release frees and drops
 * the MediaPlayer, after which progress reports fall back to 0.
 */
package app.model;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.IOException;

public final class VoicePlayer {

    @NonNull
    final private Handler handler;

    /**
     * Reports duration minus position in milliseconds, then reposts itself 200 ms later, so it
     * keeps running until removed.
     */
    final private Runnable progressUpdater;

    private MediaPlayer player;

    private boolean looping;

    /**
     * Set true by the prepared listener installed in the constructor.
     */
    private boolean prepared;

    /**
     * Afterwards getPlayer returns null, and calling release again does nothing.
     */
    public final void release() {
        MediaPlayer mp = this.player;

        if (mp != null) {
            mp.release();
        }

        this.player = null;
    }

    public final boolean isLooping() {
        return this.looping;
    }

    public final MediaPlayer getPlayer() {
        return this.player;
    }

    public final boolean isPrepared() {
        return this.prepared;
    }

    public final void setLooping(boolean looping){
        this.looping = looping;
    }

    public final void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    private static final class ErrorListenerWrapper implements MediaPlayer.OnErrorListener {
        @Nullable
        final MediaPlayer.OnErrorListener delegate;

        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            // With no delegate the error counts as handled, so MediaPlayer does not go on to call
            // the completion listener.
            boolean handled = this.delegate != null ? this.delegate.onError(mp, what, extra) : true;
            return handled;
        }

        ErrorListenerWrapper(@Nullable MediaPlayer.OnErrorListener delegate) {
            super();

            this.delegate = delegate;
        }
    }

    public VoicePlayer(
            @NonNull Context activity,
            @Nullable String voiceUrl,
            @Nullable MediaPlayer.OnPreparedListener onPreparedListener,
            @Nullable MediaPlayer.OnCompletionListener onCompletionListener,
            @Nullable MediaPlayer.OnErrorListener onErrorListener,
            @Nullable Function1<? super Integer, Unit> onProgressUpdated
    ) {
        this.looping = true;
        this.player = new MediaPlayer();
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread with one, and progress callbacks run on that thread.
        this.handler = new Handler();
        this.progressUpdater = new Runnable() {
            public void run() {
                if (onProgressUpdated != null) {
                    // With duration 10000 ms and position 2500 ms, 7500 is reported; after release
                    // both read as 0.
                    int totalDuration = VoicePlayer.playerOf(VoicePlayer.this) != null ? VoicePlayer.playerOf(VoicePlayer.this).getDuration() : 0;
                    int currentPosition = VoicePlayer.playerOf(VoicePlayer.this) != null ? VoicePlayer.playerOf(VoicePlayer.this).getCurrentPosition() : 0;

                    onProgressUpdated.invoke(totalDuration - currentPosition);
                }

                // Reposts even when no progress callback was given, so stopProgressUpdates is
                // still needed to end the loop.
                VoicePlayer.handlerOf(VoicePlayer.this).postDelayed(this, 200L);
            }
        };

        AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
        audioAttributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
        audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        AudioAttributes audioAttributes = audioAttributesBuilder.build();

        player.setAudioAttributes(audioAttributes);

        try {
            // A failing setDataSource escapes the constructor as the original IOException, thrown
            // unchecked.
            player.setDataSource(activity, Uri.parse(voiceUrl));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        player.prepareAsync();

        // The prepared flag is set before the caller's listener runs, so isPrepared is already
        // true inside it.
        player.setOnPreparedListener(mp -> {
            setPrepared(true);
            if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
        });

        player.setOnCompletionListener(onCompletionListener);

        player.setOnErrorListener(new ErrorListenerWrapper(onErrorListener));
    }

    public final void startProgressUpdates() {
        handler.post(progressUpdater);
    }

    public final void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    private static final Handler handlerOf(VoicePlayer voicePlayer) {
        return voicePlayer.handler;
    }

    private static final MediaPlayer playerOf(VoicePlayer voicePlayer) {
        return voicePlayer.player;
    }

    // チェック例外を宣言せずにそのまま投げ直す
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the checked exception passes
        // without a throws clause; the return type only lets callers write throw.
        throw (T) thrown;
    }

    static {
        // Builds one Companion instance when the class loads and discards it; Companion has no
        // members.
        new Companion((DefaultConstructorMarker) null);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
