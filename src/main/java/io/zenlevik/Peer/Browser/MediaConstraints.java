/*
 * Plain capture settings for local media: video and audio on, front camera, capped at 640 by 640
 * pixels and 10 frames per second.
 */
package io.zenlevik.Peer.Browser;

/**
 * ＜ZenleVikPeer＞getUserMediaに渡すメディアの制約です。
 */
public class MediaConstraints {
    public enum CameraPositionEnum {
        FRONT,
        BACK
    }

    /** 映像を取得するか */
    public boolean videoFlag = true;
    /** 音声を取得するか */
    public boolean audioFlag = true;
    /** 使用するカメラ */
    public CameraPositionEnum cameraPosition = CameraPositionEnum.FRONT;
    /** 最大の幅・高さ(px)とフレームレート */
    public int maxWidth = 640;
    public int maxHeight = 640;
    public int maxFrameRate = 10;
}
