package io.zenlevik.Peer;

import io.zenlevik.Peer.Browser.MediaStream;

/**
 * Room variant whose close and stream replacement go through its own native methods.
 */
public class SFURoom extends Room {
    private static final String TAG = "ZenleVikAndroid_" + SFURoom.class.getSimpleName();

    SFURoom(long contextHandle, Peer provider) {
        super(contextHandle, provider);
    }

    @Override
    public void close() {
        nativeClose();
    }

    /**
     * Replaces MediaStream in the room.
     *
     * @param stream The MediaStream to set instead of the previous one.
     */
    public void replaceStream(MediaStream stream) {
        nativeReplaceStream(stream);
    }

    private native void nativeClose();

    private native void nativeReplaceStream(MediaStream stream);
}
