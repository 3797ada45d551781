/*
 * Connects a native room to Java callbacks. The constructor starts a looper executor and gives the
 * native layer a Listener that holds the Room only weakly. Each native event is posted to that
 * executor, where a handler reads the matching callback field into a local and calls it. OPEN and
 * ERROR events that arrive before their callback exists are queued in callbackEventQueue and
 * replayed on the executor when on() registers one. Other events with no callback are dropped. A
 * CLOSE event runs its callback, clears the queues and disposes the native side.
 */
package io.zenlevik.Peer;

import io.zenlevik.Peer.Browser.MediaStream;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Room {
    private static final String TAG = "ZenleVikAndroid_" + Room.class.getSimpleName();
    // events that arrived before a callback was registered
    private final ConcurrentHashMap<RoomEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue =
            new ConcurrentHashMap<>();
    /**
     * Native events and queued replays are posted to this executor instead of being handled on the
     * thread that raised them.
     */
    private final LooperExecutor listenerExecutor;
    // function callbacks
    private OnCallback cbOpen;
    private OnCallback cbClose;
    private OnCallback cbPeerJoin;
    private OnCallback cbPeerLeave;
    private OnCallback cbStream;
    private OnCallback cbRemoveStream;
    private OnCallback cbError;
    private OnCallback cbData;
    private OnCallback cbLog;

    private volatile long nativeContext;
    /**
     * The Peer that created this room. destroy() sets it to null, so getProvider() returns null
     * after a CLOSE event has been handled.
     */
    private Peer provider;

    /**
     * The executor is started before nativeInitialize registers the listener, so it is already
     * running when the listener can first post work to it.
     */
    Room(long contextHandle, Peer provider) {
        listenerExecutor = new LooperExecutor(true);
        nativeContext = contextHandle;
        this.provider = provider;

        listenerExecutor.requestStart();
        // Only the Listener is handed to native code. Because it holds the Room weakly, events
        // arriving after the Room has been collected are ignored.
        nativeInitialize(provider, new Listener(this));
    }

    /**
     * Runs the close callback, discards any still-queued OPEN and ERROR events, then disposes
     * native state. Disposal comes after the callback returns, so the callback runs while native
     * state still exists.
     */
    private void handleRoomEventClose(String o) {
        OnCallback cbClose = this.cbClose;
        if (cbClose != null) {
            cbClose.onCallback(o);
        }
        callbackEventQueue.clear();
        // Once this runs, later on() calls for OPEN or ERROR have nothing left to replay.
        destroy();
    }

    /**
     * Both disconnect overloads forward straight to native code; no user callback is involved.
     */
    private void handleRoomEventConnectionDisconnected() {
        nativeCloseConnection();
    }

    private void handleRoomEventConnectionDisconnected(String connectionId) {
        nativeCloseConnection(connectionId);
    }

    /**
     * Wraps the sender id and payload in a RoomDataMessage. Unlike OPEN and ERROR, data arriving
     * with no callback is dropped, not queued.
     */
    private void handleRoomEventData(String peerId, Object object) {
        OnCallback cbData = this.cbData;
        if (cbData == null) {
            return;
        }
        cbData.onCallback(new RoomDataMessage(peerId, object));
    }

    /**
     * PeerError maps the type string case-insensitively, and any unrecognised string becomes
     * UNKNOWN. With no error callback, the error is queued and handed over when on(ERROR, ...) is
     * called.
     */
    private void handleRoomEventError(String errStr, String desc) {
        PeerError error = new PeerError(errStr, desc);
        OnCallback cbError = this.cbError;
        if (cbError != null) {
            cbError.onCallback(error);
        } else {
            queueDeferredEvent(RoomEventEnum.ERROR, error);
        }
    }

    /**
     * Parses every entry as a JSON object into one array. A single malformed entry aborts the
     * whole batch. For example, entries {"a":1} and x give no LOG callback at all, only a
     * room-error through the error path, which may queue it.
     */
    private void handleRoomEventLog(String[] logList) {
        if (cbLog == null) {
            return;
        }
        try {
            JSONArray log = new JSONArray();
            for (String logStr : logList) {
                log.put(new JSONObject(logStr));
            }
            cbLog.onCallback(log);
        } catch (JSONException e) {
            handleRoomEventError("room-error", "invalid log messages.");
        }
    }

    /**
     * The room name is queued when no open callback exists yet, so a callback registered after the
     * room opened still receives it.
     */
    private void handleRoomEventOpen(String o) {
        OnCallback cbOpen = this.cbOpen;
        if (cbOpen != null) {
            cbOpen.onCallback(o);
        } else {
            queueDeferredEvent(RoomEventEnum.OPEN, o);
        }
    }

    /**
     * Peer join and leave events, like the stream events below, are dropped when no callback is
     * set.
     */
    private void handleRoomEventPeerJoin(String object) {
        OnCallback cbPeerJoin = this.cbPeerJoin;
        if (cbPeerJoin == null) {
            return;
        }
        cbPeerJoin.onCallback(object);
    }

    private void handleRoomEventPeerLeave(String object) {
        OnCallback cbPeerLeave = this.cbPeerLeave;
        if (cbPeerLeave == null) {
            return;
        }
        cbPeerLeave.onCallback(object);
    }

    private void handleRoomEventRemoveStream(MediaStream stream) {
        OnCallback cbRemoveStream = this.cbRemoveStream;
        if (cbRemoveStream == null) {
            return;
        }
        cbRemoveStream.onCallback(stream);
    }

    private void handleRoomEventStream(MediaStream stream) {
        OnCallback cbStream = this.cbStream;
        if (cbStream == null) {
            return;
        }
        cbStream.onCallback(stream);
    }

    /**
     * Posts a replay task to the executor. The task passes every queued item for eventId to cb and
     * then removes that event's queue. If cb is null, the items are skipped but the queue is still
     * removed, so on(OPEN, null) discards pending opens. The lock covers only the posting; the
     * task itself runs later without it.
     */
    private synchronized void dispatchQueuedEvent(final RoomEventEnum eventId, final OnCallback cb) {
        listenerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConcurrentLinkedQueue<Object> q = callbackEventQueue.get(eventId);
                if (q == null) {
                    return;
                }
                for (Object obj : q) {
                    if (cb == null) {
                        continue;
                    }
                    cb.onCallback(obj);
                }
                callbackEventQueue.remove(eventId);
            }
        });
    }

    /**
     * Creates the per-event queue on first use. The method is synchronized so that concurrent
     * callers for the same event add to one shared queue.
     */
    private synchronized void queueDeferredEvent(RoomEventEnum eventId, Object data) {
        ConcurrentLinkedQueue<Object> q = callbackEventQueue.get(eventId);
        if (q == null) {
            q = new ConcurrentLinkedQueue<>();
            callbackEventQueue.put(eventId, q);
        }
        // add to queue
        q.add(data);
    }

    /**
     * Package-private teardown, reached from the close handler. It releases native resources and
     * drops the provider reference.
     */
    void destroy() {
        nativeDispose();
        provider = null;
    }

    /**
     * Runs when the Room is collected. It finalizes native state and stops the executor. Any
     * Throwable from super.finalize() is swallowed.
     */
    @Override
    public void finalize() {
        nativeFinalize();
        listenerExecutor.requestStop();
        try {
            super.finalize();
        } catch (Throwable throwable) {
        }
    }

    /**
     * Closes Room connection.
     */
    public abstract void close();

    /**
     * Requests the stored logs in order to help debug.
     * Log callback can be handled by using on().
     */
    public void getLog() {
        nativeGetLog();
    }

    /**
     * Returns null after the room has been destroyed.
     */
    public Peer getProvider() {
        return provider;
    }

    /**
     * Gets the Room Name.
     *
     * @return The room name.
     */
    public String getRoomName() {
        return nativeGetRoomName();
    }

    /**
     * Registers a listener to be called when a Room event has occurred.
     *
     * @param eventId  eventId from RoomEventEnum.
     * @param callback A listener which brings a callback parameter if necessary.
     */
    public void on(RoomEventEnum eventId, OnCallback callback) {
        // Only OPEN and ERROR replay events queued earlier. The other types affect only events
        // handled after registration.
        switch (eventId) {
            case OPEN:
                // In case a open event has already occurred, dispatch it immediately
                this.cbOpen = callback;
                // The field is set before the replay is posted, so new OPEN events go straight to
                // the callback instead of being queued.
                dispatchQueuedEvent(RoomEventEnum.OPEN, callback);
                break;
            case CLOSE:
                this.cbClose = callback;
                break;
            case PEER_JOIN:
                this.cbPeerJoin = callback;
                break;
            case PEER_LEAVE:
                this.cbPeerLeave = callback;
                break;
            case STREAM:
                this.cbStream = callback;
                break;
            case REMOVE_STREAM:
                this.cbRemoveStream = callback;
                break;
            case DATA:
                this.cbData = callback;
                break;
            case LOG:
                this.cbLog = callback;
                break;
            case ERROR:
                this.cbError = callback;
                dispatchQueuedEvent(RoomEventEnum.ERROR, callback);
                break;
        }
    }

    /**
     * Sends data to Peers in the same Room.
     *
     * @param data The data to send. String or byte[].
     * @return true if the data is sent, false if not.
     */
    public boolean send(Object data) {
        // The limit is counted in bytes: 2048 × 1024 × 10 = 20,971,520. A String is measured with
        // getBytes() in the default charset, so 8,000,000 characters that each encode to 3 bytes
        // make 24,000,000 bytes and are rejected. Null or any other type throws
        // IllegalArgumentException. Otherwise the result of the native send is returned.
        if (data instanceof String) {
            String str = (String) data;
            if (str.getBytes().length > 2048L * 1024L * 10L) {
                throw new IllegalArgumentException("Invalid data size: must 20MB or less");
            }
            return nativeSendString(str);
        } else if (data instanceof byte[]) {
            byte[] byteArray = (byte[]) data;
            if (byteArray.length > 2048L * 1024L * 10L) {
                throw new IllegalArgumentException("Invalid data size: must 20MB or less");
            }
            return nativeSendByteArray(byteArray);
        } else {
            throw new IllegalArgumentException("Invalid data type: must be String or byte[]");
        }
    }

    private native void nativeCloseConnection();

    private native void nativeCloseConnection(String str);

    private native void nativeDispose();

    private native void nativeFinalize();

    private native void nativeGetLog();

    private native String nativeGetRoomName();

    private native void nativeInitialize(Peer peer, NativeRoomEventListener listener);

    private native boolean nativeSendByteArray(byte[] data);

    private native boolean nativeSendString(String data);

    /**
     * Events types for Room callback
     */
    public enum RoomEventEnum {
        STREAM, REMOVE_STREAM, OPEN, CLOSE, PEER_JOIN, PEER_LEAVE, ERROR, DATA, LOG
    }

    /**
     * The callbacks the native layer invokes. Listener implements each one by posting the matching
     * handle* method to the room's executor.
     */
    private interface NativeRoomEventListener {
        void onClose(String str);

        void onConnectionDisconnected();

        void onConnectionDisconnected(String parameter);

        void onData(String src, Object data);

        void onError(String errStr, String desc);

        void onLog(String[] log);

        void onOpen(String str);

        void onPeerJoin(String str);

        void onPeerLeave(String str);

        void onRemoveStream(MediaStream mediaStream);

        void onStream(MediaStream mediaStream);
    }

    /**
     * Handles events from native layer.
     */
    private static class Listener implements NativeRoomEventListener {
        /**
         * Held weakly so that the listener does not keep the Room reachable. Every method returns
         * without doing anything once the Room has been collected.
         */
        private final WeakReference<Room> weakRoom;

        Listener(Room room) {
            weakRoom = new WeakReference<Room>(room);
        }

        @Override
        public void onClose(final String roomName) {
            // The room is resolved once here, and the Runnable captures a strong reference. This
            // keeps the Room reachable until its handler has run on the executor. Every method
            // below follows the same pattern.
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventClose(roomName);
                }
            });
        }

        @Override
        public void onConnectionDisconnected() {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventConnectionDisconnected();
                }
            });
        }

        @Override
        public void onConnectionDisconnected(final String connectionId) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventConnectionDisconnected(connectionId);
                }
            });
        }

        @Override
        public void onData(final String src, final Object data) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventData(src, data);
                }
            });
        }

        @Override
        public void onError(final String errStr, final String desc) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventError(errStr, desc);
                }
            });
        }

        @Override
        public void onLog(final String[] logs) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventLog(logs);
                }
            });
        }

        @Override
        public void onOpen(final String roomName) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventOpen(roomName);
                }
            });
        }

        @Override
        public void onPeerJoin(final String peerId) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventPeerJoin(peerId);
                }
            });
        }

        @Override
        public void onPeerLeave(final String peerId) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventPeerLeave(peerId);
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventRemoveStream(stream);
                }
            });
        }

        @Override
        public void onStream(final MediaStream stream) {
            final Room room = weakRoom.get();
            if (room == null) {
                return;
            }
            room.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    room.handleRoomEventStream(stream);
                }
            });
        }
    }
}
