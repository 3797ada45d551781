// Stand-in for the zenlevik peer library's native side (libzenlevik.so and WebRTC, which cannot
// run on the JVM): a Robolectric shadow that answers io.zenlevik.Peer.Peer's native methods from
// the in-process PeerHost. Registered in robolectric.properties (shadows=peerhost.ShadowPeer,
// instrumentedPackages=io.zenlevik,org.webrtc). Native methods not answered here keep
// Robolectric's default (no-op, zero or null): data connections and rooms, which the app does
// not use, are not made.
package peerhost;

import android.content.Context;

import io.zenlevik.Peer.Peer;
import io.zenlevik.Peer.PeerOption;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoFrame;

@Implements(value = Peer.class, isInAndroidSdk = false)
public class ShadowPeer {
    @RealObject
    private Peer realPeer;

    private PeerHost.PeerEntry entry;

    @Implementation
    protected void nativeInitialize(
            @ClassName("io.zenlevik.Peer.Peer$NativePeerEventListener") Object listener,
            String id, PeerOption options, VideoEncoderFactory videoEncoderFactory,
            VideoDecoderFactory videoDecoderFactory) {
        entry = PeerHost.open(realPeer, listener, id, options);
    }

    @Implementation
    protected String nativeGetPeerId() {
        return entry != null ? entry.id : null;
    }

    @Implementation
    protected void nativeListAllPeers() {
        PeerHost.listAllPeers(entry);
    }

    @Implementation
    protected long nativeCall(String peerId,
            @ClassName("io.zenlevik.Peer.Browser.MediaStream") Object mediaStream,
            @ClassName("io.zenlevik.Peer.CallOption") Object options) {
        return PeerHost.call(entry, peerId, mediaStream);
    }

    @Implementation
    protected void nativeDisconnect() {
        PeerHost.disconnect(entry);
    }

    @Implementation
    protected void nativeReconnect() {
        PeerHost.reconnect(entry);
    }

    @Implementation
    protected void nativeDestroy() {
        PeerHost.destroy(entry);
    }

    /**
     * A local stream: the camera capturer, when one is asked for, is handed its observer as the
     * native side does it, so that the Peer code can start it; its capture surface is left out,
     * as the camera is stood in for by ShadowCameraCapturer, and no frames are made.
     */
    @Implementation
    protected long nativeGetUserMedia(Context context,
            @ClassName("io.zenlevik.Peer.Browser.MediaConstraints") Object constraints,
            EglBase.Context sharedContext, VideoCapturer videoCapturer) {
        if (videoCapturer != null) {
            videoCapturer.initialize(null, context, new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean success) {
                }

                @Override
                public void onCapturerStopped() {
                }

                @Override
                public void onFrameCaptured(VideoFrame frame) {
                }
            });
        }
        return PeerHost.newHandle();
    }
}
