/*
 * Converts Java objects to and from a binary ByteBuffer by delegating to the native zenlevik
 * library. Each instance gets its own native context, created in the constructor and released in
 * finalize().
 */
package io.zenlevik.Peer;

import java.nio.ByteBuffer;

/**
 * BinaryPack
 */
public final class BinaryPack {

  private static final String TAG = "ZenleVikAndroid_" + BinaryPack.class.getSimpleName();
  static {
    // Runs once at class load; if the library cannot be loaded, the class fails to initialize.
    System.loadLibrary("zenlevik");
  }

  /**
   * native context
   */
  private volatile long nativeContext;

  /**
   * @~japanese コンストラクタ
   */
  public BinaryPack() {
    this.nativeInitialize();
  }

  @Override
  public void finalize() {
    this.nativeFinalize();
    try {
      super.finalize();
    } catch (Throwable e) {
    }
  }

  /**
   * オブジェクトをパックします
   *
   * @param obj 対象オブジェクト
   *
   * @return バイナリ
   */
  public ByteBuffer pack(Object obj) {
    return this.nativePack(obj);
  }

  /**
   * バイナリをオブジェクトに変換します
   *
   * @param buffer バイナリ
   *
   * @return 対象オブジェクト
   */
  public Object unpack(ByteBuffer buffer) {
    return this.nativeUnpack(buffer);
  }

  private native void nativeInitialize();

  private native ByteBuffer nativePack(Object obj);

  private native Object nativeUnpack(ByteBuffer buffer);

  private native void nativeFinalize();
}
