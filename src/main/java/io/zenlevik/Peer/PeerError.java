package io.zenlevik.Peer;

/**
 * Error type reported by the Peer and Room layers. The type string is kept both raw in typeString
 * and mapped to PeerErrorEnum, so callers still see the text of a type the enum does not list.
 */
public class PeerError extends Error {
    private static final String ERR_TYPE_AUTHENTICATION = "authentication";

    private static final String ERR_TYPE_DISCONNECTED = "disconnected";

    private static final String ERR_TYPE_INVALID_ID = "invalid-id";

    private static final String ERR_TYPE_INVALID_KEY = "invalid-key";

    private static final String ERR_TYPE_NETWORK = "network";

    private static final String ERR_TYPE_PEER_UNAVAILABLE = "peer-unavailable";

    private static final String ERR_TYPE_ROOM_ERROR = "room-error";

    private static final String ERR_TYPE_SERVER_ERROR = "server-error";

    private static final String ERR_TYPE_SOCKET_CLOSED = "socket-closed";

    private static final String ERR_TYPE_SOCKET_ERROR = "socket-error";

    private static final String ERR_TYPE_SSL_UNAVAILABLE = "ssl-unavailable";

    private static final String ERR_TYPE_UNAVAILABLE_ID = "unavailable-id";

    private static final String ERR_TYPE_WEBRTC = "webrtc";
    public PeerErrorEnum type;
    public String typeString;
    public Exception exception;
    private String message;

    /**
     * Represents "no error": type is NO_ERROR, the message is empty, and typeString stays null.
     */
    public PeerError() {
        type = PeerErrorEnum.NO_ERROR;
        message = "";
        exception = null;
    }

    /**
     * The raw type goes through convertType, and the given message is stored in this object rather
     * than passed to Error, which is why getMessage is overridden.
     */
    public PeerError(final String type, final String message) {
        this.type = convertType(type);
        this.typeString = type;
        this.message = message;
        this.exception = null;
    }

    /**
     * Matches case-insensitively against the known type strings. Null or any unlisted string gives
     * UNKNOWN, because equalsIgnoreCase returns false for null. BROWSER_INCOMPATIBLE and NO_ERROR
     * are never produced here.
     */
    private static final PeerErrorEnum convertType(final String typeString) {
        if (ERR_TYPE_DISCONNECTED.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.DISCONNECTED;
        } else if (ERR_TYPE_INVALID_ID.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.INVALID_ID;
        } else if (ERR_TYPE_INVALID_KEY.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.INVALID_KEY;
        } else if (ERR_TYPE_NETWORK.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.NETWORK;
        } else if (ERR_TYPE_PEER_UNAVAILABLE.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.PEER_UNAVAILABLE;
        } else if (ERR_TYPE_SSL_UNAVAILABLE.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.SSL_UNAVAILABLE;
        } else if (ERR_TYPE_SERVER_ERROR.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.SERVER_ERROR;
        } else if (ERR_TYPE_SOCKET_ERROR.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.SOCKET_ERROR;
        } else if (ERR_TYPE_SOCKET_CLOSED.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.SOCKET_CLOSED;
        } else if (ERR_TYPE_UNAVAILABLE_ID.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.UNAVAILABLE_ID;
        } else if (ERR_TYPE_WEBRTC.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.WEBRTC;
        } else if (ERR_TYPE_ROOM_ERROR.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.ROOM_ERROR;
        } else if (ERR_TYPE_AUTHENTICATION.equalsIgnoreCase(typeString)) {
            return PeerErrorEnum.AUTHENTICATION;
        }
        return PeerErrorEnum.UNKNOWN;
    }

    /**
     * Returns the field set by the constructor or setMessage. Error's own detail message is never
     * set.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Each constant except NO_ERROR, BROWSER_INCOMPATIBLE and UNKNOWN corresponds to one ERR_TYPE
     * string in convertType.
     */
    public enum PeerErrorEnum {
        /**
         * No any errors.
         */
        NO_ERROR,
        /**
         * This error indicates that the browser does not support ZenleVik.
         */
        BROWSER_INCOMPATIBLE,
        /**
         * Indicates that the connection to the server is lost.
         * This error may indicate that the server has been shut down.
         */
        DISCONNECTED,
        /**
         * Indicates that the ID of the Peer contains invalid characters
         * or is a zero length string.
         */
        INVALID_ID,
        /**
         * Indicates that the API Key specified in the Peer constructor is invalid.
         */
        INVALID_KEY,
        /**
         * This error may indicate that communication to the server is impossible.
         */
        NETWORK,
        /**
         * Indicates that there was an error during communication with another Peer which is the client.
         */
        PEER_UNAVAILABLE,
        /**
         * Indicates that SSL communication could not be established with the server
         * due to a certificate error.
         */
        SSL_UNAVAILABLE,
        /**
         * Indicates a server error.
         */
        SERVER_ERROR,
        /**
         * Indicates a socket error.
         */
        SOCKET_ERROR,
        /**
         * Indicates a socket close error.
         */
        SOCKET_CLOSED,
        /**
         * The ID which is trying to connect is unavailable.
         */
        UNAVAILABLE_ID,
        /**
         * An error regarding WebRTC was received.
         */
        WEBRTC,
        /**
         * An error regarding a room was received.
         */
        ROOM_ERROR,
        /**
         * Authentication failed.
         */
        AUTHENTICATION,
        /**
         * An unknown error has occurred.
         */
        UNKNOWN
    }
}
