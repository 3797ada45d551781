// Stand-in for the zenlevik peer library's native side (libzenlevik.so and WebRTC, which cannot
// run on the JVM): a Robolectric shadow that answers io.zenlevik.Peer.MediaConnection's native
// methods from the in-process PeerHost (answer, close, open state, remote peer id, stream
// replacement). Registered in robolectric.properties with ShadowPeer.
package peerhost;

import io.zenlevik.Peer.MediaConnection;
import io.zenlevik.Peer.Peer;

import java.lang.reflect.Field;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = MediaConnection.class, isInAndroidSdk = false)
public class ShadowMediaConnection {
    @RealObject
    private MediaConnection realConnection;

    /** The handle the Peer code stored in the connection before handing it to the native side. */
    private long handle() {
        try {
            Field field = MediaConnection.class.getDeclaredField("nativeContext");
            field.setAccessible(true);
            return field.getLong(realConnection);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void nativeInitialize(Peer peer,
            @ClassName("io.zenlevik.Peer.MediaConnection$NativeMediaConnectionEventListener") Object listener) {
        PeerHost.attach(handle(), realConnection, listener);
    }

    @Implementation
    protected void nativeAnswer(@ClassName("io.zenlevik.Peer.Browser.MediaStream") Object stream,
            @ClassName("io.zenlevik.Peer.AnswerOption") Object option) {
        PeerHost.answer(handle(), stream);
    }

    @Implementation
    protected void nativeReplaceStream(@ClassName("io.zenlevik.Peer.Browser.MediaStream") Object stream) {
        PeerHost.replaceStream(handle(), stream);
    }

    @Implementation
    protected void nativeClose() {
        PeerHost.close(handle());
    }

    @Implementation
    protected boolean nativeIsOpen() {
        return PeerHost.isOpen(handle());
    }

    @Implementation
    protected String nativeGetPeerId() {
        return PeerHost.remotePeerId(handle());
    }

    @Implementation
    protected String nativeGetConnectionId() {
        return PeerHost.connectionId(handle());
    }

    @Implementation
    protected void nativeDispose() {
        PeerHost.dispose(handle());
    }
}
