// Stand-in for the device camera behind WebRTC's CameraCapturer (org.webrtc, served; the camera
// session and its frames cannot run under Robolectric): a Robolectric shadow whose capture starts
// and stops at once and reports it to the observer the Peer's native side gave it; switching does
// nothing and no frames are made. Registered in robolectric.properties with ShadowPeer.
package peerhost;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;

@Implements(className = "org.webrtc.CameraCapturer", isInAndroidSdk = false)
public class ShadowCameraCapturer {
    private CapturerObserver observer;
    private boolean capturing;

    @Implementation
    protected void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Implementation
    protected void startCapture(int width, int height, int framerate) {
        capturing = true;
        if (observer != null) {
            observer.onCapturerStarted(true);
        }
    }

    @Implementation
    protected void stopCapture() {
        if (capturing && observer != null) {
            observer.onCapturerStopped();
        }
        capturing = false;
    }

    @Implementation
    protected void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Implementation
    protected void dispose() {
        stopCapture();
    }

    /**
     * The handler is never called here; WebRTC's CameraCapturer reports onCameraSwitchDone or
     * onCameraSwitchError to it.
     */
    @Implementation
    protected void switchCamera(CameraVideoCapturer.CameraSwitchHandler switchEventsHandler) {
    }

    @Implementation
    protected void switchCamera(CameraVideoCapturer.CameraSwitchHandler switchEventsHandler, String cameraName) {
    }
}
