/*
 * Holds the room mode, which is MESH unless set to SFU.
 */
package io.zenlevik.Peer;

/**
 * ＜ZenleVikPeer＞joinRoomのオプションです。modeでメッシュ/SFUを選びます。
 */
public class RoomOption {
    public enum RoomModeEnum {
        MESH,
        SFU
    }

    public RoomModeEnum mode = RoomModeEnum.MESH;
}
