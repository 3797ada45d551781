/*
 * Static holder of one Peer: initialize stores it, terminate clears it, and getUserMedia forwards
 * to it while it is set.
 */
package io.zenlevik.Peer.Browser;

import io.zenlevik.Peer.Peer;

/**
 * ＜ZenleVikPeer＞端末のカメラ・マイクへの入口です。initializeしたPeerでgetUserMediaを行います。
 */
public final class Navigator {
    private static Peer peer;

    private Navigator() {
    }

    public static void initialize(Peer p) {
        peer = p;
    }

    /** initialize前、またはterminate後はnullです。 */
    public static MediaStream getUserMedia(MediaConstraints constraints) {
        return peer != null ? peer.getUserMedia(constraints) : null;
    }

    public static void terminate() {
        peer = null;
    }
}
