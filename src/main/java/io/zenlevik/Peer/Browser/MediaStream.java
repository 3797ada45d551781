/*
 * Wraps a native media stream handle together with an optional video capturer. Each track call
 * passes the stored handle and a track number to a native method, and rendering first initializes
 * the Canvas with the peer's shared EGL context. close stops and disposes the capturer, then
 * releases the native stream and zeroes the handle, so a second close skips the native release.
 */
package io.zenlevik.Peer.Browser;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

import io.zenlevik.Peer.Peer;

/**
 * ＜ZenleVikPeer＞ローカルまたはリモートのメディアストリームです。トラックは native 側が保持します。
 */
public class MediaStream {
    private final Peer peer;
    /**
     * Native stream handle; it is not final because close sets it to 0 once the stream is
     * released.
     */
    private long nativeContext;
    private final VideoCapturer videoCapturer;
    private final boolean isRemote;

    public MediaStream(Peer peer, long nativeContext, VideoCapturer videoCapturer, boolean isRemote) {
        this.peer = peer;
        this.nativeContext = nativeContext;
        this.videoCapturer = videoCapturer;
        this.isRemote = isRemote;
    }

    /** 指定した映像トラックをCanvasに描画します。 */
    public void addVideoRenderer(Canvas canvas, int trackNo) {
        // The canvas needs the peer's shared EGL context before the native side attaches it as the
        // renderer of the given track.
        canvas.initialize(peer.getEglBaseSharedContext());
        nativeAddVideoRenderer(nativeContext, canvas, trackNo);
    }

    /** 音声トラックの数を返します。 */
    public int getAudioTracks() {
        return nativeGetAudioTracks(nativeContext);
    }

    public void setEnableAudioTrack(int trackNo, boolean enable) {
        nativeSetEnableAudioTrack(nativeContext, trackNo, enable);
    }

    public void setEnableVideoTrack(int trackNo, boolean enable) {
        nativeSetEnableVideoTrack(nativeContext, trackNo, enable);
    }

    /** ローカルのカメラを切り替えます。カメラを持たないストリームではfalseです。 */
    public boolean switchCamera() {
        // Remote streams cannot switch, and neither can a stream whose capturer is not a
        // CameraVideoCapturer; a null capturer also fails the instanceof test.
        if (isRemote || !(videoCapturer instanceof CameraVideoCapturer)) {
            return false;
        }
        ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        return true;
    }

    /** キャプチャを止め、ストリームを解放します。 */
    public void close() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption, and
                // dispose still runs afterwards.
                Thread.currentThread().interrupt();
            }
            videoCapturer.dispose();
        }
        // A zero handle means the stream was already released, so the native release runs at most
        // once.
        if (nativeContext != 0) {
            nativeClose(nativeContext);
            nativeContext = 0;
        }
    }

    private native void nativeAddVideoRenderer(long context, Canvas canvas, int trackNo);

    private native int nativeGetAudioTracks(long context);

    private native void nativeSetEnableAudioTrack(long context, int trackNo, boolean enable);

    private native void nativeSetEnableVideoTrack(long context, int trackNo, boolean enable);

    private native void nativeClose(long context);
}
