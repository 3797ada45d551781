// Stand-in for the zenlevik peer library's native side (libzenlevik.so, WebRTC and the signalling
// server), which cannot run on the JVM: an in-process signalling host. Peers opened in this
// process with the same key and domain see each other: they open, list the open peers, call one
// another, answer, exchange their streams and close, and every event goes to the listener the
// Peer or MediaConnection code handed to its native side. No media flows. ShadowPeer and
// ShadowMediaConnection (Robolectric shadows of the native methods) call this class. Peers of an
// earlier Application (an earlier test in the same sandbox) are forgotten when a new one opens.
package peerhost;

import android.content.Context;

import io.zenlevik.Peer.MediaConnection;
import io.zenlevik.Peer.Peer;
import io.zenlevik.Peer.PeerOption;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.VideoCapturer;

final class PeerHost {
    /** One opened Peer: its signalling scope (key and domain), its id and its native listener. */
    static final class PeerEntry {
        final Peer peer;
        final Object listener;
        final String scope;
        String id;
        boolean open;
        boolean destroyed;

        PeerEntry(Peer peer, Object listener, String scope) {
            this.peer = peer;
            this.listener = listener;
            this.scope = scope;
        }
    }

    /** One end of a media connection; the two ends of a call point at each other. */
    static final class Leg {
        final long handle;
        final PeerEntry owner;
        final String remoteId;
        final String connectionId;
        Leg other;
        Object stream;
        Object listener;
        MediaConnection connection;
        boolean open;
        boolean closed;

        Leg(long handle, PeerEntry owner, String remoteId, String connectionId) {
            this.handle = handle;
            this.owner = owner;
            this.remoteId = remoteId;
            this.connectionId = connectionId;
        }
    }

    private static final Map<String, PeerEntry> openPeers = new LinkedHashMap<>();
    private static final Map<Long, Leg> legs = new HashMap<>();
    private static long nextHandle = 1;

    private PeerHost() {
    }

    /** The application the open peers belong to; a new one (a new test) starts afresh. */
    private static WeakReference<Context> application = new WeakReference<>(null);

    static synchronized long newHandle() {
        return nextHandle++;
    }

    private static String scopeOf(PeerOption options) {
        return (options == null ? "" : options.key + "@" + options.domain);
    }

    private static String keyOf(String scope, String id) {
        return scope + "\n" + id;
    }

    // ---- peers ----

    /** Opens the peer under the given id (or a new one); a taken id is an error. */
    static synchronized PeerEntry open(Peer peer, Object listener, String id, PeerOption options) {
        Context app = peer.getContext().getApplicationContext();
        if (application.get() != app) {
            openPeers.clear();
            legs.clear();
            application = new WeakReference<>(app);
        }
        PeerEntry entry = new PeerEntry(peer, listener, scopeOf(options));
        entry.id = (id != null) ? id : UUID.randomUUID().toString();
        register(entry);
        return entry;
    }

    private static void register(PeerEntry entry) {
        String key = keyOf(entry.scope, entry.id);
        if (openPeers.containsKey(key)) {
            fire(entry.listener, "onError", "unavailable-id", "ID `" + entry.id + "` is taken");
            return;
        }
        openPeers.put(key, entry);
        entry.open = true;
        fire(entry.listener, "onOpen", entry.id);
    }

    static synchronized void listAllPeers(PeerEntry entry) {
        if (entry == null || !entry.open) {
            fire(entry == null ? null : entry.listener, "onListAllPeersError", "disconnected",
                    "Cannot list peers while disconnected from the server");
            return;
        }
        List<String> ids = new ArrayList<>();
        for (PeerEntry e : openPeers.values()) {
            if (e.scope.equals(entry.scope)) {
                ids.add(e.id);
            }
        }
        fire(entry.listener, "onListAllPeers", (Object) ids.toArray(new String[0]));
    }

    static synchronized void disconnect(PeerEntry entry) {
        if (entry == null || !entry.open) {
            return;
        }
        openPeers.remove(keyOf(entry.scope, entry.id));
        entry.open = false;
        fire(entry.listener, "onDisconnected", entry.id);
    }

    static synchronized void reconnect(PeerEntry entry) {
        if (entry == null || entry.open || entry.destroyed) {
            return;
        }
        register(entry);
    }

    /** Closes every connection of the peer, leaves the server and reports the close. */
    static synchronized void destroy(PeerEntry entry) {
        if (entry == null || entry.destroyed) {
            return;
        }
        for (Leg leg : new ArrayList<>(legs.values())) {
            if (leg.owner == entry) {
                close(leg);
            }
        }
        if (entry.open) {
            openPeers.remove(keyOf(entry.scope, entry.id));
            entry.open = false;
        }
        entry.destroyed = true;
        fire(entry.listener, "onClose");
    }

    // ---- media connections ----

    /**
     * Starts a call from the peer to peerId. Returns the caller's connection handle. The callee, if
     * it is open in the same scope, gets a CALL event with its own connection; otherwise the caller
     * gets a peer-unavailable error.
     */
    static synchronized long call(PeerEntry caller, String peerId, Object stream) {
        if (caller == null || !caller.open) {
            fire(caller == null ? null : caller.listener, "onError", "disconnected",
                    "Cannot call while disconnected from the server");
            return 0;
        }
        String connectionId = "mc_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Leg callerLeg = new Leg(newHandle(), caller, peerId, connectionId);
        callerLeg.stream = stream;
        legs.put(callerLeg.handle, callerLeg);

        PeerEntry callee = openPeers.get(keyOf(caller.scope, peerId));
        if (callee == null) {
            fire(caller.listener, "onError", "peer-unavailable", "Could not connect to peer " + peerId);
            return callerLeg.handle;
        }
        Leg calleeLeg = new Leg(newHandle(), callee, caller.id, connectionId);
        legs.put(calleeLeg.handle, calleeLeg);
        callerLeg.other = calleeLeg;
        calleeLeg.other = callerLeg;
        // The Java connection of the callee is made here, as the native side does, and comes to
        // its peer with the CALL event.
        MediaConnection incoming = newInstance(MediaConnection.class,
                new Class<?>[] {long.class, Peer.class}, calleeLeg.handle, callee.peer);
        calleeLeg.connection = incoming;
        fire(callee.listener, "onCall", incoming);
        return callerLeg.handle;
    }

    /** Called when a MediaConnection hands its event listener to the native side. */
    static synchronized void attach(long handle, MediaConnection connection, Object listener) {
        Leg leg = legs.get(handle);
        if (leg == null) {
            return;
        }
        leg.connection = connection;
        leg.listener = listener;
    }

    /** The callee answers: both ends open, and each receives the other's stream. */
    static synchronized void answer(long handle, Object stream) {
        Leg leg = legs.get(handle);
        if (leg == null || leg.closed || leg.other == null || leg.other.closed) {
            return;
        }
        leg.stream = stream;
        leg.open = true;
        leg.other.open = true;
        deliverStream(leg.other, leg);
        deliverStream(leg, leg.other);
    }

    /** Gives the receiver a remote stream object for what the sender sends, if it sends one. */
    private static void deliverStream(Leg sender, Leg receiver) {
        if (sender.stream == null || receiver.listener == null) {
            return;
        }
        // Made the way the Peer code makes its local streams, with no capturer.
        Object remote = newInstance(mediaStreamClass(),
                new Class<?>[] {Peer.class, long.class, VideoCapturer.class, boolean.class},
                receiver.owner.peer, newHandle(), null, false);
        fire(receiver.listener, "onStream", remote);
    }

    static synchronized void replaceStream(long handle, Object stream) {
        Leg leg = legs.get(handle);
        if (leg == null || leg.closed) {
            return;
        }
        leg.stream = stream;
        if (leg.open && leg.other != null && !leg.other.closed) {
            deliverStream(leg, leg.other);
        }
    }

    static synchronized void close(long handle) {
        Leg leg = legs.get(handle);
        if (leg != null) {
            close(leg);
        }
    }

    /** Closing either end closes both; each end's connection and peer hear of it. */
    private static void close(Leg leg) {
        Leg[] ends = {leg, leg.other};
        for (Leg end : ends) {
            if (end == null || end.closed) {
                continue;
            }
            end.closed = true;
            end.open = false;
            if (end.listener != null) {
                fire(end.listener, "onClose");
            }
            fire(end.owner.listener, "onConnectionClosed", end.handle);
        }
    }

    static synchronized boolean isOpen(long handle) {
        Leg leg = legs.get(handle);
        return leg != null && leg.open;
    }

    static synchronized String remotePeerId(long handle) {
        Leg leg = legs.get(handle);
        return leg != null ? leg.remoteId : null;
    }

    static synchronized String connectionId(long handle) {
        Leg leg = legs.get(handle);
        return leg != null ? leg.connectionId : null;
    }

    /** The native object of the connection is released; a still-open call ends first. */
    static synchronized void dispose(long handle) {
        Leg leg = legs.get(handle);
        if (leg == null) {
            return;
        }
        if (!leg.closed) {
            close(leg);
        }
        legs.remove(handle);
    }

    // ---- listeners ----

    /**
     * Calls a method of a native event listener. The listener types are private to the Peer
     * library, so the call goes by name; the library's own listener then hands the event to its
     * executor, as it does for events from the native side.
     */
    private static void fire(Object listener, String name, Object... args) {
        if (listener == null) {
            return;
        }
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(listener, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Peer event " + name + " could not be delivered", e);
                }
                return;
            }
        }
        throw new IllegalStateException("Peer listener has no event " + name);
    }

    private static Class<?> mediaStreamClass() {
        try {
            return Class.forName("io.zenlevik.Peer.Browser.MediaStream", false, Peer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T newInstance(Class<T> type, Class<?>[] types, Object... args) {
        try {
            Constructor<T> c = type.getDeclaredConstructor(types);
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
