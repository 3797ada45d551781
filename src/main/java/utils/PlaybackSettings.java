package utils;

/** Sub-movie playback setting: whether a finished movie starts again by itself. */
public class PlaybackSettings {
    /**
     * The private constructor keeps this the only instance.
     */
    public static final PlaybackSettings INSTANCE = new PlaybackSettings();

    private PlaybackSettings() {
    }

    /** Nothing turns auto-replay on, so a finished movie shows the replay button instead. */
    public final boolean isReplayEnabled() {
        return false;
    }
}
