/*
 * Carries the sending peer's id and the payload to the DATA callback.
 */
package io.zenlevik.Peer;

public final class RoomDataMessage {

    public final String src;

    public final Object data;

    RoomDataMessage(String src, Object data) {
        this.src = src;
        this.data = data;
    }
}
