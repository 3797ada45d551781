/*
 * Shared base for the data and media connection types: it holds the owning Peer until destroy()
 * clears it, and it converts between SerializationEnum and its wire-name strings. It also supplies
 * defaults that DataConnection overrides with native values: no browser, no peer connection
 * object, ZENLEVIK server type, NONE serialization and unreliable.
 */
package io.zenlevik.Peer;

/**
 * @~japanese 全ての接続の基底クラスです。
 */
abstract class BaseConnection {

  /**
   * Value returned by type(): "data" from DataConnection and "media" from MediaConnection.
   */
  public static final String TYPE_DATA = "data";
  public static final String TYPE_MEDIA = "media";

  /**
   * Wire names for SerializationEnum; getSerialization and getSerializationEnum map between them
   * one to one.
   */
  public static final String SERIALIZATION_BINARY = "binary";
  public static final String SERIALIZATION_BINARY_UTF8 = "binary-utf8";
  public static final String SERIALIZATION_JSON = "json";
  public static final String SERIALIZATION_NONE = "none";

  /**
   * Owning peer; it stays null with the no-argument constructor and is reset to null by destroy(),
   * so provider() can return null.
   */
  private Peer provider_;

  BaseConnection() {
  }

  BaseConnection(Peer peer) {
    this();
    provider_ = peer;
  }

  /**
   * @~japanese 接続が接続されたブラウザの名前（常にnull）
   */
  public final String browser() {
    return null;
  }

  /**
   * @~japanese PeerConnection（常にnull）
   */
  public final Object peerConnection() {
    return null;
  }

  /**
   * @~japanese このインスタンスを提供するPeer
   *
   * @return Peer
   */
  public Peer provider() {
    return provider_;
  }

  /**
   * @~japanese 接続が接続した側
   */
  public final Peer.PeerTypeEnum serverType() {
    return Peer.PeerTypeEnum.ZENLEVIK;
  }

  /**
   * @~japanese 接続のユニークID
   */
  public abstract String connectionId();

  /**
   * @~japanese trueならば接続済み
   */
  public abstract boolean isOpen();

  /**
   * @~japanese 接続先PeerのID
   */
  public abstract String peer();

  /**
   * @~japanese ユーザーが設定するmetadata
   */
  public abstract String metadata();

  /**
   * ラベル定義
   * @return ラベル
   */ 
  public abstract String label();
	
  /**
   * @~japanese この接続で扱うオブジェクトタイプ
   */
  public abstract String type();

  public enum SerializationEnum {

    /**
     * バイナリ
     */
    BINARY,
    /**
     * バイナリUTF8
     */
    BINARY_UTF8,
    /**
     * Json
     */
    JSON,
    /**
     * なし
     */
    NONE
  }

  /**
   * @~japanese SerializationEnumの文字列
   *
   * @param serialization SerializationEnum
   *
   * @return 文字列
   */
  public static String getSerialization(SerializationEnum serialization) {
    if (SerializationEnum.BINARY == serialization) {
      return SERIALIZATION_BINARY;
    } else if (SerializationEnum.BINARY_UTF8 == serialization) {
      return SERIALIZATION_BINARY_UTF8;
    } else if (SerializationEnum.JSON == serialization) {
      return SERIALIZATION_JSON;
    } else if (SerializationEnum.NONE == serialization) {
      return SERIALIZATION_NONE;
    } else {
      // Reached only for null, since all four enum constants are matched above; null therefore
      // maps to "binary".
      return SERIALIZATION_BINARY;
    }
  }

  /**
   * @~japanese 文字列に対応するSerializationEnum
   *
   * @param serialization 文字列
   *
   * @return SerializationEnum
   */
  public static SerializationEnum getSerializationEnum(String serialization) {
    // Matching ignores case, so "JSON" gives JSON and "Binary-UTF8" gives BINARY_UTF8; an
    // unmatched string keeps this BINARY default, and a null argument throws NullPointerException
    // at the first compare.
    SerializationEnum value = SerializationEnum.BINARY;

    if (0 == serialization.compareToIgnoreCase(SERIALIZATION_BINARY)) {
      value = SerializationEnum.BINARY;
    } else if (0 == serialization.compareToIgnoreCase(SERIALIZATION_BINARY_UTF8)) {
      value = SerializationEnum.BINARY_UTF8;
    } else if (0 == serialization.compareToIgnoreCase(SERIALIZATION_JSON)) {
      value = SerializationEnum.JSON;
    } else if (0 == serialization.compareToIgnoreCase(SERIALIZATION_NONE)) {
      value = SerializationEnum.NONE;
    }

    return value;
  }

  /**
   * @~japanese 接続のSerializationEnum
   *
   * @return SerializationEnum
   */
  public SerializationEnum serialization() {
    return SerializationEnum.NONE;
  }

  /**
   * @~japanese 接続の信頼性
   *
   * @return true ＝ 信頼性あり、false ＝ 信頼性なし
   */
  public boolean reliable() {
    return false;
  }

  /**
   * @~japanese Providerへの参照を解放する
   */
  void destroy() {
    // Subclasses call this first and then release their native object.
    provider_ = null;
  }

  /**
   * @return long
   */
  abstract long getNativeContext();
}
