// Stand-in for the device's cameras as WebRTC's Camera2Enumerator (org.webrtc, served) lists them:
// a Robolectric shadow that shows one back camera ("0") and one front camera ("1"), so that the
// Peer code's camera choice (Peer.getUserMedia) finds a camera under Robolectric, whose device
// has none. The capturer made for it is stood in for by ShadowCameraCapturer. Registered in
// robolectric.properties with ShadowPeer.
package peerhost;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;

@Implements(value = Camera2Enumerator.class, isInAndroidSdk = false)
public class ShadowCameraEnumerator {
    private static final String BACK = "0";
    private static final String FRONT = "1";

    @Implementation
    protected String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    @Implementation
    protected boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Implementation
    protected boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    /** No capture formats: frames are never made. */
    @Implementation
    protected List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        return Collections.emptyList();
    }
}
