/*
 * Wraps a native peer for Android WebRTC calls, data connections and rooms, with each Java method
 * forwarding to a native counterpart. The constructor creates the shared EGL context and the video
 * codec factories, then hands the native layer a listener. Native events come back through that
 * weakly held listener and are posted to one executor thread, where the handler methods update the
 * per-peer connection map and the connection flag and then invoke the registered callbacks. Open
 * and error events that arrive before a callback is registered are queued and replayed when on()
 * registers one. destroy() releases the EGL context, after which the media capture methods return
 * null.
 */
package io.zenlevik.Peer;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.MediaStream;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.ContextUtils;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

/**
 * PeerクラスはSkyWayのPeerオブジェクトです。
 * このクラスはリモートのPeerと繋がるための全ての手段を提供します。
 *
 */
public final class Peer {
    /*
     * JNI Load Native Library
     */
    static {
        // Runs once when the class is loaded; every native method below needs this library, so a
        // missing library fails the first use of Peer.
        System.loadLibrary("zenlevik");
    }

    /**
     * @exclude
     */
    private interface NativePeerEventListener {
        /**
         * The native layer calls these methods. The two connection lifecycle callbacks name the
         * connection by its native context handle rather than by a Java object.
         */
        void onAuthExpiresIn(long remainingSec);
        void onCall(MediaConnection mediaConnection);
        void onClose();
        void onConnection(DataConnection connection);
        void onConnectionClosed(long nativeConnectionContext);
        void onConnectionDisconnected(long nativeConnectionContext);
        void onDisconnected(String peerId);
        void onError(String errorType, String errorMessage);
        void onListAllPeers(String[] peers);
        void onListAllPeersError(String errorType, String errorMessage);
        void onOpen(String peerId);
    }

    /**
     * Bridges native callbacks to the Peer. Each method drops the event if the Peer has been
     * collected, and otherwise posts the matching handler to the Peer's listener executor.
     */
    private static final class PeerEventListener implements NativePeerEventListener {
        /**
         * A weak reference, so the listener held by native code does not keep the Peer reachable
         * and its finalizer can still run.
         */
        private final WeakReference<Peer> weakPeer;

        PeerEventListener(final Peer peer) {
            weakPeer = new WeakReference<>(peer);
        }

        @Override
        public void onAuthExpiresIn(final long remainingSec) {
            final Peer peer = weakPeer.get();
            // A collected Peer means the event has nowhere to go, so it is silently dropped.
            if (peer == null) { return; }
            // Handlers run on the executor thread rather than the calling native thread, so all
            // handlers and user callbacks share a single thread.
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventAuthExpiresIn(remainingSec);
                }
            });
        }

        @Override
        public void onCall(final MediaConnection mediaConnection) {
            final Peer peer = weakPeer.get();
            if (peer == null) { return; }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventCall(mediaConnection);
                }
            });
        }

        @Override
        public void onClose() {
            final Peer peer = weakPeer.get();
            if (peer == null) { return; }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventClose();
                }
            });
        }

        @Override
        public void onConnection(final DataConnection dataConnection) {
            final Peer peer = weakPeer.get();
            if (peer == null) { return; }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventConnection(dataConnection);
                }
            });
        }

        @Override
        public void onConnectionClosed(final long nativeConnectionContext) {
            final Peer peer = weakPeer.get();
            if (peer == null) { return; }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventConnectionClosed(nativeConnectionContext);
                }
            });
        }

        @Override
        public void onConnectionDisconnected(final long nativeConnectionContext) {
            final Peer peer = weakPeer.get();
            if (peer == null) { return; }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventConnectionDisconnected(nativeConnectionContext);
                }
            });
        }

        @Override
        public void onDisconnected(final String peerId) {
            final Peer peer = weakPeer.get();
            if (peer == null) { return; }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventDisconnected(peerId);
                }
            });
        }

        @Override
        public void onError(final String errorType, final String errorMessage) {
            final Peer peer = weakPeer.get();
            if (peer == null) { return; }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventError(errorType, errorMessage);
                }
            });
        }

        /**
         * The array may be null; the handler turns null into an empty JSON array.
         */
        @Override
        public void onListAllPeers(final String[] peers) {
            final Peer peer = weakPeer.get();
            if (peer == null) { return; }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventListAllPeers(peers);
                }
            });
        }

        @Override
        public void onListAllPeersError(final String errorType, final String errorMessage) {
            final Peer peer = weakPeer.get();
            if (peer == null) { return; }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventListAllPeersError(errorType, errorMessage);
                }
            });
        }

        @Override
        public void onOpen(final String peerId) {
            final Peer peer = weakPeer.get();
            if (peer == null) { return; }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventOpen(peerId);
                }
            });
        }
    }

    /**
     * ZenleVik Android SDKのロギングタグ文字列です。
     *
     * @undocumented
     */
    private static final String TAG = "ZenleVikAndroid_" + Peer.class.getSimpleName();
    /**
     * Process-wide flag so that later Peer constructions skip ContextUtils.initialize.
     */
    private static boolean contextInitialized = false;

    /**
     * SDKのバージョン文字列を返します。
     *
     */
    public static String getSdkVersion(){
        // Returns a fixed string; it is not read from the native library.
        return "2.0.2";
    }

    /**
     * @undocumented
     */
    private EglBase rootEglBase;

    /**
     * @undocumented
     */
    private final Context context;

    /**
     * @undocumented
     */
    private final VideoEncoderFactory videoEncoderFactory;

    /**
     * @undocumented
     */
    private final VideoDecoderFactory videoDecoderFactory;

    /**
     * @undocumented
     */
    private volatile long nativeContext;

    /**
     * @undocumented
     */
    private boolean _disconnected;

    /**
     * @undocumented
     */
    private boolean _destroyed;

    /**
     * ピアIDごとの接続の一覧です。
     *
     */
    public final Map<String, ArrayList<BaseConnection>> connections = new HashMap<>();

    // Callback registers
    private OnCallback cbOpen;
    /**
     * Each callback field is replaced by on() and read by the handlers on the executor thread. A
     * null field means the event is ignored, except for open and error events, which are queued.
     */
    private OnCallback cbClose;
    private OnCallback cbDisconnected;
    private OnCallback cbError;
    private OnCallback cbAuthExpiresIn;
    private OnCallback cbCall;
    private OnCallback cbConnection;
    /**
     * One-shot: set by listAllPeers and cleared after a result or an error, so only one listing
     * request can be pending at a time.
     */
    private OnCallback cbListAllPeers;
    /**
     * Defaults to NO_LOGS; getDebugLevel returns it.
     */
    private DebugLevelEnum debugLevel = DebugLevelEnum.NO_LOGS;

    // Events queue
    private final ConcurrentHashMap<PeerEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue = new ConcurrentHashMap<>();

    // For thread safety
    private final Object eglLock = new Object();
    /**
     * Single thread that runs all peer event handlers and replays queued events. It is started in
     * the constructor and stopped in finalize.
     */
    private final LooperExecutor listenerExecutor = new LooperExecutor(true);

    /**
     * @undocumented
     */
    private native void nativeInitialize(NativePeerEventListener listener, String id, PeerOption options, VideoEncoderFactory videoEncoderFactory, VideoDecoderFactory videoDecoderFactory);

    /**
     * Peerの、オプションを指定したコンストラクタです。
     *
     * @param context アプリケーション設定・リソースへアクセスするための、Androidコンテキストです。
     * @param options Peerの各種オプションを設定することができます。
     */
    public Peer(Context context, PeerOption options) {
        // A null peer ID is passed on to the native layer, which then assigns the ID itself.
        this(context, null, options);
    }

    /**
     * @undocumented
     */
    private static native void nativeInitializeWebRTC(Context context);

    /**
     * Peerの、オプションを指定したコンストラクタです。
     *
     * @param context アプリケーション設定・リソースへアクセスするための、Androidコンテキストです。
     * @param peerId 利用するPeerIDです。自動的に採番させる場合はnullを指定します。
     * @param options Peerの各種オプションを設定することができます。
     */
    public Peer(Context context, String peerId, PeerOption options) {
        this.context = context;

        // Turns off WebRTC's own debug log output.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);

        // ContextUtils.initialize only runs while the static flag is still false.
        synchronized (this) {
            if (!contextInitialized) {
                ContextUtils.initialize(context);
                contextInitialized = true;
            }
        }
        // The application context is passed rather than the caller's context, so the native side
        // does not hold on to an activity.
        nativeInitializeWebRTC(context.getApplicationContext());
        // Starts out disconnected; the flag only becomes false when the open event arrives.
        this._disconnected = true;
        this._destroyed = false;
        // Starts the executor before native initialization, so events raised during
        // nativeInitialize can already be posted.
        listenerExecutor.requestStart();

        // Must run before the codec factories are built, because the hardware factories need the
        // EGL context.
        setupEGLBase();

        // The hwcodec option picks hardware-backed factories that share the EGL context; otherwise
        // pure software factories that need no EGL context are used.
        if (options.hwcodec) {
            // The two true flags enable the Intel VP8 encoder and H.264 High Profile in the WebRTC
            // default factory.
            videoEncoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, true);
            videoDecoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
        } else {
            videoEncoderFactory = new SoftwareVideoEncoderFactory();
            videoDecoderFactory = new SoftwareVideoDecoderFactory();
        }

        // Runs last, so every field is set before the native layer can raise events through the
        // listener.
        nativeInitialize(new PeerEventListener(this), peerId, options, videoEncoderFactory, videoDecoderFactory);
    }

    /**
     * @undocumented
     */
    private native void nativeDispose();

    /**
     * シグナリングサービスの種類です。
     *
     */
    public enum PeerTypeEnum {
        /**
         * SkyWayシグナリングサービスを使用します。
         */
        ZENLEVIK,
        /**
         * PeerJSシグナリングサービスを使用します。
         */
        PEERJS,
    }

    /**
     * 詳細なデバッグログを出力するための列挙値です。
     *
     */
    public enum DebugLevelEnum {
        /**
         * SDKのログを出力しません。
         */
        NO_LOGS,
        /**
         * SDKのエラーログのみ出力します。
         */
        ONLY_ERROR,
        /**
         * SDKのエラーログと警告ログのみ出力します。
         */
        ERROR_AND_WARNING,
        /**
         * SDKの全てのログを出力します。
         */
        ALL_LOGS,
    }

    /**
     * Peerのイベントの種類です。
     *
     */
    public enum PeerEventEnum {
        /**
         * シグナリングサーバーと接続された時のイベントです。
         */
        OPEN,
        /**
         * on() has no case for this value, so registering a callback for it stores nothing.
         */
        OPEN_WS,
        /**
         * 他のピアからDataConnectionを受けたときに発生します。
         */
        CONNECTION,
        /**
         * 他のピアから着信したときに発生します。
         */
        CALL,
        /**
         * Peerが閉じたときに発生します。
         */
        CLOSE,
        /**
         * シグナリングサーバーとの接続が切れたときに発生します。
         */
        DISCONNECTED,
        /**
         * ライブラリでエラーが発生したときに発生します。
         */
        ERROR,
        /**
         * 認証の有効期限までの残り秒数が通知されたときに発生します。
         */
        AUTH_EXPIRES_IN,
    }

    /**
     * @undocumented
     */
    private native long nativeCall(String peerId, MediaStream mediaStream, CallOption options);

    /**
     * MediaConnectionを介してメディア(音声 または 映像)をストリームを、指定したピアと相互に送受信することができるMediaConnectionオブジェクトを返します。
     *
     * @param peerId 接続先ピアのピアIDです。
     * @param mediaStream 接続先ピアに送信する自ピアのMediaStreamを指定します。
     * @return 接続に成功した場合 接続済MediaConnectionオブジェクト, 接続に失敗した場合 null
     */
    public MediaConnection call(String peerId, MediaStream mediaStream) {
        // Null options are passed through to the native call.
        return call(peerId, mediaStream, null);
    }

    /**
     * MediaConnectionを介してメディア(音声 または 映像)をストリームを、指定したピアと相互に送受信することができるMediaConnectionオブジェクトを返します。
     *
     * @param peerId 接続先ピアのピアIDです。
     * @param mediaStream 接続先ピアに送信する自ピアのMediaStreamを指定します。
     * @param options オプションを設定できます。
     * @return 接続に成功した場合 接続済MediaConnectionオブジェクト, 接続に失敗した場合 null
     */
    public MediaConnection call(String peerId, MediaStream mediaStream, CallOption options) {
        // A null ID is reported through the error handler on the caller's thread. Without an error
        // callback it is queued for later delivery, and the call returns null.
        if (peerId == null) {
            handlePeerEventError("invalid-id", "Peer ID is invalid");
            return null;
        }
        // A zero handle means the native layer could not start the call. No connection is recorded
        // and null is returned.
        long nativeContext = nativeCall(peerId, mediaStream, options);
        if (0 == nativeContext) {return null;} // failed

        // The outgoing connection is recorded under the target peer ID, the same way incoming
        // calls are recorded in handlePeerEventCall.
        MediaConnection mediaConnection = new MediaConnection(nativeContext, this);
        addConnection(peerId, mediaConnection);

        return mediaConnection;
    }

    /**
     * @undocumented
     */
    private native long nativeConnect(String peerId, ConnectOption options);

    /**
     * 任意のデータをピアと相互に送受信することができるDataConnectionオブジェクトを返します。
     *
     * @param peerId 接続先ピアのピアIDを指定します。
     * @return ネイティブ層の処理に成功した場合 DataConnectionオブジェクト, 失敗した場合 null
     */
    public DataConnection connect(String peerId) {
        // Null options are passed through to the native connect.
        return connect(peerId, null);
    }

    /**
     * 任意のデータをピアと相互に送受信することができるDataConnectionオブジェクトを返します。
     *
     * @param peerId 接続先ピアのピアIDを指定します。
     * @param connectOptions オプションを設定できます。詳細はオプションをご覧ください。
     * @return ネイティブ層の処理に成功した場合 DataConnectionオブジェクト, 失敗した場合 null
     */
    public DataConnection connect(String peerId, ConnectOption connectOptions) {
        // Same null-ID handling as call: an invalid-id error is raised and null is returned.
        if (peerId == null) {
            handlePeerEventError("invalid-id", "Peer ID is invalid");
            return null;
        }
        // A zero handle means failure, so nothing is added to the connection map.
        long nativeContext = nativeConnect(peerId, connectOptions);
        if (0 == nativeContext) {return null;} // failed

        DataConnection dataConnection = new DataConnection(nativeContext, this);
        addConnection(peerId, dataConnection);

        return dataConnection;
    }

    /**
     * Peerインスタンスを破棄し、すべての接続を閉じます。
     *
     */
    public void destroy() {
        // The flag is set before native teardown, so isDestroyed reports true even while
        // destruction is still in progress.
        _destroyed = true;
        // Connections are not cleared here. The map is emptied only by the close event handler.
        nativeDestroy();
        // Releasing the EGL context makes getUserMedia, getDisplayMedia and
        // getEglBaseSharedContext return null from now on.
        cleanupEGLBase();
    }

    /**
     * @undocumented
     */
    private native void nativeDestroy();

    /**
     * シグナリングサーバとの接続を切断します。
     *
     */
    public void disconnect() {
        // The disconnected flag is not changed here; it changes when the native disconnected event
        // is handled.
        nativeDisconnect();
    }

    /**
     * @undocumented
     */
    private native void nativeDisconnect();

    /**
     * @undocumented
     */
    @Override
    public void finalize() {
        // Native peer state is released first, then the event thread is stopped, and WebRTC global
        // state is released last.
        nativeFinalize();
        listenerExecutor.requestStop();
        // Any Throwable from the superclass finalizer is swallowed, so nativeFinalizeWebRTC still
        // runs.
        try {
            super.finalize();
        } catch (Throwable throwable) {
        }

        nativeFinalizeWebRTC();
    }

    /**
     * @undocumented
     */
    private native void nativeFinalize();

    /**
     * @undocumented
     */
    private static native void nativeFinalizeWebRTC();

    // --------------------------------------------------------------------------

    /**
     * @undocumented
     */
    private void handlePeerEventOpen(String peerId) {
        // Marks the peer as connected before any callback runs, so the callback sees
        // isDisconnected() return false.
        _disconnected = false;
        if (null != cbOpen) {
            cbOpen.onCallback(peerId);
        } else {
            // With no open callback yet, the peer ID is kept and replayed when on(OPEN) registers
            // one.
            queueDeferredEvent(PeerEventEnum.OPEN, peerId);
        }
    }

    /**
     * @undocumented
     */
    private void handlePeerEventConnection(DataConnection dataConnection) {
        // The incoming connection is recorded under the remote peer ID before the user callback
        // sees it. It is recorded even when no callback is registered.
        addConnection(dataConnection.peer(), dataConnection);
        if (null != cbConnection) {
            cbConnection.onCallback(dataConnection);
        }
    }

    /**
     * @undocumented
     */
    private void handlePeerEventCall(MediaConnection mediaConnection) {
        // Same as for data connections: the media connection is stored first, and the call
        // callback is optional.
        addConnection(mediaConnection.peer(), mediaConnection);
        if (null != cbCall) {
            cbCall.onCallback(mediaConnection);
        }
    }

    /**
     * @undocumented
     */
    private void handlePeerEventClose() {
        // The close callback gets null, and it runs before the connections are cleared, so it can
        // still read the connection map.
        if (null != cbClose) {
            cbClose.onCallback(null);
        }

        // Drops every Java connection reference without closing the connections one by one.
        clearAllConnections();

        // Native resources are disposed only after the user callback and the map cleanup.
        nativeDispose();

        // Any open or error events still waiting for a callback are discarded.
        callbackEventQueue.clear();
    }

    /**
     * @undocumented
     */
    private void handlePeerEventDisconnected(String peerId) {
        // Set even when no callback is registered. Disconnect events are never queued.
        _disconnected = true;
        if (null == cbDisconnected) {return;}
        cbDisconnected.onCallback(peerId);
    }

    /**
     * @undocumented
     */
    private void handlePeerEventError(String errorType, String errorMessage) {
        // Wraps the type and message into a PeerError. Without an error callback the error is
        // queued and replayed by on(ERROR).
        PeerError err = new PeerError(errorType, errorMessage);
        if (null != cbError) {
            cbError.onCallback(err);
        } else {
            queueDeferredEvent(PeerEventEnum.ERROR, err);
        }
    }

    /**
     * @undocumented
     */
    private void handlePeerEventAuthExpiresIn(long secondsLeft) {
        // No queueing: expiry notices that arrive with no callback registered are lost.
        if (null != cbAuthExpiresIn) {
            cbAuthExpiresIn.onCallback(secondsLeft);
        }
    }

    /**
     * @undocumented
     */
    private void handlePeerEventConnectionClosed(long nativeConnectionContext) {
        // Removes every connection whose native handle matches, under the map lock shared with
        // addConnection and clearAllConnections.
        synchronized (connections) {
            for (ArrayList<BaseConnection> bcl : connections.values()) {
                // Despite its name, this list collects the matching connections that are to be
                // removed. They are removed after the scan, so the list is not changed while it is
                // being iterated.
                ArrayList<BaseConnection> remainConnection = new ArrayList<>();
                for (BaseConnection baseConnection : bcl) {
                    if (baseConnection.getNativeContext() == nativeConnectionContext) {
                        remainConnection.add(baseConnection);
                    }
                }
                for (BaseConnection baseConnection : remainConnection) {
                    bcl.remove(baseConnection);
                }
            }
            // Peer IDs whose lists became empty are gathered first and removed afterwards, so the
            // key set is not changed while iterating. For example, if a peer had only the closed
            // connection, its entry disappears.
            Vector<String> removeList = new Vector<>();
            for (String key : connections.keySet()) {
                if (connections.get(key).isEmpty()) {
                    removeList.add(key);
                }
            }
            for (String key : removeList) {
                connections.remove(key);
            }
        }
    }

    /**
     * @undocumented
     */
    private void handlePeerEventConnectionDisconnected(long nativeConnectionContext) {
        // Closes the matching connection but leaves it in the map. Removal waits for the
        // connection-closed event.
        synchronized (connections) {
            for (ArrayList<BaseConnection> bcl : connections.values()) {
                for (BaseConnection baseConnection : bcl) {
                    if (baseConnection.getNativeContext() == nativeConnectionContext) {
                        // close() is called while the map lock is held and the list is being
                        // iterated.
                        if (baseConnection instanceof MediaConnection) {
                            ((MediaConnection)baseConnection).close();
                        } else if (baseConnection instanceof DataConnection) {
                            ((DataConnection)baseConnection).close();
                        }
                    }
                }
            }
        }
    }

    /**
     * @undocumented
     */
    private void handlePeerEventListAllPeers(String[] peers) {
        // A result that arrives with no pending request is ignored.
        if (null == cbListAllPeers) {return;}
        JSONArray jsonArray = new JSONArray();
        // A null array from native code yields an empty JSON array rather than an error.
        if (null != peers) {
            for (String p : peers) {
                jsonArray.put(p);
            }
        }
        cbListAllPeers.onCallback(jsonArray);
        // Clearing the callback after delivery lets listAllPeers accept a new request.
        cbListAllPeers = null;
    }

    /**
     * @undocumented
     */
    private void handlePeerEventListAllPeersError(String errorType, String errorMessage) {
        // The listing failure goes through the normal error path, so it reaches the error callback
        // or the error queue, not the listing callback.
        handlePeerEventError(errorType, errorMessage);
        // Clearing the pending callback lets a later listAllPeers request proceed.
        cbListAllPeers = null;
    }

    /**
     * @undocumented
     */
    private void addConnection(String peerId, BaseConnection baseConnection) {
        // Creates the peer's list on first use. The same connection object is appended again if it
        // is added twice.
        synchronized (connections) {
            ArrayList<BaseConnection> cl = connections.get(peerId);
            if (null == cl) {
                cl = new ArrayList<>();
                connections.put(peerId, cl);
            }
            cl.add(baseConnection);
        }
    }

    /**
     * @undocumented
     */
    private void clearAllConnections() {
        // Only empties the map. The connection objects themselves are not closed here.
        synchronized (connections) {
            connections.clear();
        }
    }

    /**
     * @undocumented
     */
    private native String nativeGetPeerId();

    /**
     * @undocumented
     */
    private synchronized void queueDeferredEvent(PeerEventEnum event, Object data) {
        // Keeps one FIFO queue per event type, so events are replayed in the order they arrived.
        ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(event);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<>();
            callbackEventQueue.put(event, queue);
        }
        queue.add(data);
    }

    /**
     * @undocumented
     */
    private synchronized void dispatchQueuedEvent(final PeerEventEnum event, final OnCallback callback) {
        // Replay runs on the executor, so queued events are delivered on the same thread as live
        // events and after any handlers already posted.
        listenerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConcurrentLinkedQueue<Object> events = callbackEventQueue.get(event);
                if (events == null) {
                    return;
                }
                // With a null callback every entry is skipped, and the queue is still removed
                // below, so the queued events are discarded.
                for (Object data : events) {
                    if (callback == null) {
                        continue;
                    }
                    callback.onCallback(data);
                }
                // The whole queue is removed after delivery, so each event is replayed only once.
                callbackEventQueue.remove(event);
            }
        });
    }
    /**
     * @undocumented
     */
    private void setupEGLBase() {
        // Creates the EGL context only if none exists, under the same lock used by cleanup and
        // getEglBaseSharedContext.
        synchronized (eglLock) {
            if (rootEglBase == null) {
                rootEglBase = EglBase.create();
            }
        }
    }

    /**
     * @undocumented
     */
    private void cleanupEGLBase() {
        // Safe to call more than once: the second call finds null and does nothing.
        synchronized (eglLock) {
            if (rootEglBase != null) {
                rootEglBase.release();
                rootEglBase = null;
            }
        }
    }

    /**
     * Peerの生成に使われたAndroidコンテキストを返します。
     *
     * @return Androidコンテキストです。
     */
    public Context getContext() {
        return context;
    }

    /**
     * デバッグログのレベルを返します。
     *
     */
    public DebugLevelEnum getDebugLevel() {
        return debugLevel;
    }

    /**
     * 共有EGLコンテキストを返します。未初期化または破棄済の場合はnullです。
     *
     * @undocumented
     */
    public EglBase.Context getEglBaseSharedContext() {
        // Returns null after destroy(), since cleanupEGLBase has set the field to null.
        synchronized (eglLock) {
            return (rootEglBase != null) ? rootEglBase.getEglBaseContext() : null;
        }
    }

    /**
     * @undocumented
     */
    private static VideoCapturer createCameraCapturer(CameraEnumerator enumerator, MediaConstraints constraints) {
        // Any camera position other than FRONT counts as a request for a non-front camera.
        final boolean wantFrontFacing = constraints.cameraPosition == MediaConstraints.CameraPositionEnum.FRONT;
        final String[] deviceNames = enumerator.getDeviceNames();
        // First pass: checks whether the device has any front-facing camera at all.
        boolean findFrontFacing = false;
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                findFrontFacing = true;
                break;
            }
        }

        // Second pass: returns the first camera that matches the wanted facing and can be created.
        for (String deviceName : deviceNames) {
            boolean isFrontFacing = enumerator.isFrontFacing(deviceName);
            // If the device has no front camera, any camera is accepted. For example, with cameras
            // [back, front] and FRONT wanted, the back camera is skipped and the front one is
            // created. With only front cameras and BACK wanted, nothing matches.
            if (!findFrontFacing || (!wantFrontFacing && !isFrontFacing) || (wantFrontFacing && isFrontFacing)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // Null when no camera matched or none could be created. getUserMedia then returns null.
        return null;
    }

    /**
     * Construct JS (WebRTC standard) getUserMedia api.
     *
     * @param constraints Descriptions of WebRTC spec
     * @return ownership pointer of MediaStream object
     * @undocumented
     */
    private native long nativeGetUserMedia(Context context, MediaConstraints constraints, EglBase.Context shared_context, VideoCapturer videoCapturer);

    /**
     * open user camera and microphone.
     *
     * @param constraints Descriptions of WebRTC spec
     * @return MediaStream object or null (if method is failed)
     */
    public MediaStream getUserMedia(MediaConstraints constraints) {
        // After destroy() the EGL context is gone, so capture cannot start.
        if (rootEglBase == null)
            return null;

        VideoCapturer videoCapturer = null;

        // The video flag decides whether a camera capturer is opened; without it the native stream
        // gets a null capturer.
        if (constraints.videoFlag) {
            CameraEnumerator cameraEnumerator;
            // Camera2 is used when the device supports it, otherwise Camera1.
            if (Camera2Enumerator.isSupported(context)) {
                cameraEnumerator = new Camera2Enumerator(context);
            } else {
                cameraEnumerator = new Camera1Enumerator(true);
            }
            videoCapturer = createCameraCapturer(cameraEnumerator, constraints);
            // A requested video track with no usable camera fails the whole call, not just the
            // video part.
            if (videoCapturer == null) {
                return null;
            }
        }

        // A zero handle means the native stream could not be built. The capturer is then never
        // started.
        long nativeContext = nativeGetUserMedia(context, constraints, rootEglBase.getEglBaseContext(), videoCapturer);
        if (0 == nativeContext) {return null;}
        // The stream is built before capture starts, so frames begin only once the stream exists.
        // Capture uses the constraint limits for size and frame rate.
        MediaStream msis = new MediaStream(this, nativeContext, videoCapturer, false);
        if (videoCapturer != null) {
            videoCapturer.startCapture(constraints.maxWidth, constraints.maxHeight, constraints.maxFrameRate);
        }
        return msis;
    }

    /**
     * 画面キャプチャのMediaStreamを返します。
     *
     * @param constraints Descriptions of WebRTC spec
     * @return MediaStream object or null (if method is failed)
     */
    public MediaStream getDisplayMedia(MediaConstraints constraints, Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        // Same precondition as getUserMedia: a live EGL context is required.
        if (rootEglBase == null) {
            return null;
        }

        VideoCapturer videoCapturer = null;
        // Uses the screen projection permission result to build a screen capturer, which goes
        // through the same native stream path as camera media.
        videoCapturer = new ScreenCapturerAndroid(mediaProjectionPermissionResultData, mediaProjectionCallback);
        long nativeContext = nativeGetUserMedia(context, constraints, rootEglBase.getEglBaseContext(), videoCapturer);
        if (0 == nativeContext) {
            return null;
        }
        MediaStream msis = new MediaStream(this, nativeContext, videoCapturer, false);
        // Unlike the camera path, this capturer is never null here, so capture starts
        // unconditionally once the native stream exists.
        videoCapturer.startCapture(constraints.maxWidth, constraints.maxHeight, constraints.maxFrameRate);
        return msis;
    }

    /**
     * ＜ZenleVikPeer＞自身のPeerIDを返します。各Peerに対し一意のIDが割り振られます。
     *
     */
    public String identity() {
        // Read from the native layer on every call; no copy is kept in Java.
        return nativeGetPeerId();
    }

    /**
     * ＜ZenleVikPeer＞ZenleVikPeerがdestroy済みの状態であるかを表すboolean値です。trueは破棄済、falseは未破棄を表します。
     *
     * @see #destroy() destroy()
     */
    public boolean isDestroyed() {
        // Becomes true as soon as destroy() is entered.
        return _destroyed;
    }

    /**
     * ＜ZenleVikPeer＞ZenleVik PeerがシグナリングサーバーからdisconnectedされているかどうかをBooleanで示す値を返します。
     *
     * @see #disconnect() disconnect()
     */
    public boolean isDisconnected() {
        // True from construction until the open event, and again after each disconnected event.
        return _disconnected;
    }

    /**
     * @undocumented
     */
    private native long nativeJoinMeshRoom(String roomName, RoomOption options);

    /**
     * @undocumented
     */
    private native long nativeJoinSFURoom(String roomName, RoomOption options);

    /**
     * ＜ZenleVikPeer＞Roomを作成して参加します。
     *
     * @param roomName  ルームオブジェクトの名前です。
     * @param roomOpions ルームオブジェクトのオプションです。
     * @return Room オブジェクト
     */
    public Room joinRoom(String roomName, RoomOption roomOpions) {
        // Null options raise a room-error through the error handler and return null without
        // touching native code.
        if (roomOpions == null) {
            handlePeerEventError("room-error", "Room option is invalid");
            return null;
        }

        // Chooses the native join by room mode. A zero handle from either join returns null.
        switch (roomOpions.mode) {
            case MESH: {
                long nativeContext = nativeJoinMeshRoom(roomName, roomOpions);
                if (0 == nativeContext) { return null; }
                MeshRoom meshRoom = new MeshRoom(nativeContext, this);
                return meshRoom;

            }
            case SFU: {
                long nativeContext = nativeJoinSFURoom(roomName, roomOpions);
                if (0 == nativeContext) { return null; }
                SFURoom sfuRoom = new SFURoom(nativeContext, this);
                return sfuRoom;
            }
            // Any other mode returns null without raising an error.
            default: {
                return null;
            }
        }
    }

    /**
     * Peerからアクセス可能なすべてのピアの一覧を返します。
     *
     * @param cbListAllPeers ピアの一覧を受け取るコールバックです。
     */
    public void listAllPeers(OnCallback cbListAllPeers) {
        // A null callback does nothing, not even a native request.
        if (cbListAllPeers == null) {return;}
        // While an earlier request is pending, the new callback gets a PeerError right away and no
        // native request is sent.
        if (null != this.cbListAllPeers) {
            cbListAllPeers.onCallback(new PeerError());
            return;
        }
        // Stored before the native request, so the result handler can find the callback when the
        // answer comes back.
        this.cbListAllPeers = cbListAllPeers;
        nativeListAllPeers();
    }

    /**
     * @undocumented
     */
    private native void nativeListAllPeers();

    /**
     * Peerがイベントをトリガーする時に呼び出されるイベントリスナを設定します。
     *
     * @param peerEvent       トリガーするイベント文字列です。
     * @param onCallback 指定したイベントに対応するイベントオブジェクトに返されるイベントデータが渡されるコールバックです。コールバックの引数として渡します。
     */
    public void on(PeerEventEnum peerEvent, OnCallback onCallback) {
        // Replaces any earlier callback for the event. Passing null unregisters it.
        switch (peerEvent) {
            case OPEN:
                cbOpen = onCallback;
                // Registering for OPEN or ERROR also replays the events queued before
                // registration; with a null callback those queued events are dropped.
                dispatchQueuedEvent(peerEvent, onCallback);
                break;
            case CALL:
                cbCall = onCallback;
                break;
            case CONNECTION:
                cbConnection = onCallback;
                break;
            case CLOSE:
                cbClose = onCallback;
                break;
            case DISCONNECTED:
                cbDisconnected = onCallback;
                break;
            case ERROR:
                cbError = onCallback;
                dispatchQueuedEvent(peerEvent, onCallback);
                break;
            case AUTH_EXPIRES_IN:
                cbAuthExpiresIn = onCallback;
                break;
        }
    }

    /**
     * Peerオブジェクト生成時のクレデンシャルを更新します。クレデンシャルの有効期限を延長する場合にご利用ください。
     *
     * @param credential クレデンシャルの情報が入ったオブジェクトを指定します。
     */
    public void updateCredential(PeerCredential credential) {
        // Forwards the credential to the native layer; nothing about it is stored in Java.
        nativeUpdateCredential(credential);
    }

    /**
     * @undocumented
     */
    private native void nativeUpdateCredential(PeerCredential credential);

    /**
     * シグナリングサーバーへ再接続します。
     *
     */
    public void reconnect() {
        // The disconnected flag changes only when the resulting open event is handled.
        nativeReconnect();
    }

    /**
     * @undocumented
     */
    private native void nativeReconnect();
}
