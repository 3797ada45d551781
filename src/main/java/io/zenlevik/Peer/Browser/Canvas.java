/*
 * A video surface that defers its renderer setup: initialize binds it to a shared EGL context on
 * the first call, and later calls do nothing.
 */
package io.zenlevik.Peer.Browser;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

/**
 * ＜ZenleVikPeer＞MediaStreamの映像を描画するViewです。最初のaddVideoRendererで初期化されます。
 */
public class Canvas extends SurfaceViewRenderer {
    private boolean initialized;

    public Canvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void initialize(EglBase.Context sharedContext) {
        if (!initialized) {
            init(sharedContext, null);
            initialized = true;
        }
    }
}
