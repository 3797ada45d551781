package io.zenlevik.Peer;

import io.zenlevik.Peer.Browser.MediaStream;

/**
 * メッシュ型のルーム
 */
public class MeshRoom extends Room {

  /**
   * Tag
   */
  private static final String TAG = "ZenleVikAndroid_" + MeshRoom.class.getSimpleName();

  /**
   * @param nativeContext ネイティブコンテキスト
   * @param peer peer
   */
  MeshRoom(long nativeContext, Peer peer) {
    // Room receives the native context and peer.
    super(nativeContext, peer);
  }

  /**
   * @~japanese 接続を終了します
   */
  @Override
  public void close() {
    // Only closes the native room; no Java-side state is released here.
    this.nativeClose();
  }

  /**
   * @~japanese 指定したstreamでメディアストリームを置き換えます。
   *
   * @param stream 置き換え先
   */
  public void replaceStream(MediaStream stream) {
    this.nativeReplaceStream(stream);
  }

  /**
   * @~japanese MeshRoomを閉じる
   */
  private native void nativeClose();

  /**
   * @~japanese ストリーム入れ替え
   *
   * @param stream 置き換え先
   */
  private native void nativeReplaceStream(MediaStream stream);
}
