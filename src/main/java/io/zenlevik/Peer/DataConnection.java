/*
 * Wraps a native data channel between two peers. Native code reports open, data, close and error
 * events through a Listener that holds the connection only weakly and re-posts each event onto a
 * main-thread LooperExecutor, where the handle methods call the callbacks registered with on().
 * Open and error events that arrive before their callback exists are parked in callbackEventQueue
 * and replayed by dispatchQueuedEvent once on() registers one. send() shapes outgoing data
 * according to the native serialization type. On close, the close callback runs before the queues
 * are cleared and the native object is disposed.
 */
package io.zenlevik.Peer;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @~japanese Peer同士のデータのやりとりを担う。
 */
public final class DataConnection extends BaseConnection {

  /**
   * Tag
   */
  private static final String TAG = "ZenleVikAndroid_" + DataConnection.class.getSimpleName();

  public enum DataEventEnum {

    /**
     * 接続
     */
    OPEN,
    /**
     * データ
     */
    DATA,
    /**
     * 切断
     */
    CLOSE,
    /**
     * エラー
     */
    ERROR
  }

  /**
   * Per-event backlog of events that had no callback yet; only the OPEN and ERROR keys are ever
   * filled, by queueDeferredEvent.
   */
  private final ConcurrentHashMap<DataEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue 
      = new ConcurrentHashMap<>();

  /**
   * Started in the constructor; because runOnMainThread is set, event handlers and queued-event
   * replays run on the main looper one after another.
   */
  private final LooperExecutor listenerExecutor = new LooperExecutor(true);

  /**
   * native context
   */
  private volatile long nativeContext;

  /**
   * callback
   */
  private OnCallback cbOpen;

  /**
   * Callbacks are read by the handle methods on the main looper; while one is null, DATA events
   * are dropped, the CLOSE callback is skipped, and OPEN and ERROR events are queued.
   */
  private OnCallback cbData;

  private OnCallback cbClose;

  private OnCallback cbError;

  /**
   * @~japanese ネイティブイベントリスナ
   *
   */
  private interface NativeDataConnectionEventListener {

    /**
     * @~japanese CLOSEイベント
     */
    void onClose();

    /**
     * @~japanese DATAイベント
     *
     * @param data 受信データ|文字列/ByteBuffer/byte[]
     */
    void onData(Object data);

    /**
     * @~japanese ERRORイベント
     *
     * @param type エラータイプ
     * @param message エラーメッセージ
     */
    void onError(String type, String message);

    /**
     * @~japanese OPENイベント
     */
    void onOpen();
  }

  /**
   * @~japanese ネイティブイベントリスナクラス
   *
   */
  private static final class Listener implements NativeDataConnectionEventListener {

    /**
     * connection
     */
    private final WeakReference<DataConnection> weakConnection;

    /**
     * @~japanese イベントリスナー
     *
     * @param connection connection
     */
    Listener(DataConnection connection) {
      super();
      // Held weakly so that the native side holding this listener does not keep the connection
      // reachable; once it is collected, later native events are ignored.
      this.weakConnection = new WeakReference<>(connection);
    }

    @Override
    public void onClose() {
      final DataConnection connection = this.weakConnection.get();
      if (null == connection) {
        return;
      }
      // Hands the event from the calling thread to the executor so the handler runs on the main
      // looper; if the executor is not running, execute() drops the event.
      connection.listenerExecutor.execute(new Runnable() {
        @Override
        public void run() {
          connection.handleEventClose();
        }
      });
    }

    @Override
    public void onData(final Object data) {
      final DataConnection connection = this.weakConnection.get();
      if (null == connection) {
        return;
      }
      connection.listenerExecutor.execute(new Runnable() {
        @Override
        public void run() {
          connection.handleEventData(data);
        }
      });
    }

    /**
     * @~japanese エラー通知
     *
     * @param type エラータイプ
     * @param message エラーメッセージ
     */
    @Override
    public void onError(final String type, final String message) {
      final DataConnection connection = this.weakConnection.get();
      if (null == connection) {
        return;
      }
      connection.listenerExecutor.execute(new Runnable() {
        @Override
        public void run() {
          connection.handleEventError(type, message);
        }
      });
    }

    @Override
    public void onOpen() {
      final DataConnection connection = this.weakConnection.get();
      if (null == connection) {
        return;
      }
      connection.listenerExecutor.execute(new Runnable() {
        @Override
        public void run() {
          connection.handleEventOpen();
        }
      });
    }
  }

  /**
   * @~japanese 現在のバッファサイズ
   * @return サイズ
   */
  public int bufferSize() {
    return this.nativeGetBufferSize();
  }

  /**
   * @~japanese 接続を終了します
   */
  public void close() {
    this.nativeClose();
  }

  /**
   * @~japanese 接続のユニークID
   * @return 接続ID
   */
  @Override
  public String connectionId() {
    return this.nativeGetConnectionId();
  }

  /**
   * @~japanese コンストラクタ
   */
  private DataConnection() {
    super();
  }

  /**
   * @~japanese コンストラクタ
   *
   * @param nativeContext ネイティブコンテキスト
   * @param peer peer
   */
  DataConnection(long nativeContext, Peer peer) {
    super(peer);
    // The executor must be running before nativeInitialize hands the listener to native code;
    // otherwise events delivered immediately would be discarded by execute().
    this.listenerExecutor.requestStart();
    this.nativeContext = nativeContext;
    this.nativeInitialize(peer, new Listener(this));
  }

  /**
   * @~japanese ネイティブのオブジェクトを破棄します
   */
  @Override
  void destroy() {
    // Clears the provider reference before the native object is disposed; handleEventClose calls
    // this after the close callback.
    super.destroy();
    this.nativeDispose();
  }

  @Override
  public void finalize() {
    // Frees the native side and stops the executor; in main-thread mode the stop only clears its
    // running flag, so later posts are ignored.
    this.nativeFinalize();
    this.listenerExecutor.requestStop();
    try {
      super.finalize();
    } catch (Throwable e) {
    }
  }
  
  
  /**
   * [NativeContext]
   * @return {long}
   */ 
  @Override
  long getNativeContext() {
    return this.nativeContext;
  }

  /**
   * @~japanese 未実装です（何もしません）
   *
   * @param callback コールバック
   */
  public void getPeerConnectionState(OnCallback callback) {
  }

  /**
   * @~japanese 接続情報を取得する
   *
   * @param callback コールバック
   */
  public void getStats(StatsCollectorCallback callback) {
    this.nativeGetStats(callback);
  }

  /**
   * @~japanese DataChannelがOpenか判定します
   * @return true=open false=Close
   */
  @Override
  public boolean isOpen() {
    return this.nativeIsOpen();
  }

  /**
   * @~japanese 任意に設定できるラベル
   * @return ラベル
   */
  @Override
  public String label() {
    return this.nativeGetLabel();
  }

  /**
   * @~japanese 任意に入力できるmetadata
   * @return メタデータ
   */
  @Override
  public String metadata() {
    return this.nativeGetMetadata();
  }

  /**
   * @~japanese イベント処理を登録する
   *
   * @param eventType イベントタイプ
   * @param callback コールバック
   */
  public void on(DataEventEnum eventType, OnCallback callback) {
    // OPEN and ERROR break out of the switch to replay their queued events; DATA and CLOSE return
    // at once, since nothing is ever queued for them.
    switch (eventType) {
      case OPEN: {
        this.cbOpen = callback;
        break;
      }
      case DATA: {
        this.cbData = callback;
        return;
      }
      case CLOSE: {
        this.cbClose = callback;
        return;
      }
      case ERROR: {
        this.cbError = callback;
        break;
      }
      default: {
        return;
      }
    }
    // Replaying also discards the queue, so registering a null callback here drops the backlog for
    // that event.
    this.dispatchQueuedEvent(eventType, callback);
  }

  /**
   * @~japanese 接続先PeerのID
   * @return {String}
   */
  @Override
  public String peer() {
    return this.nativeGetPeerId();
  }

  /**
   * @~japanese 接続の信頼性
   *
   * @return 信頼性(true で信頼性あり)
   */
  @Override
  public boolean reliable() {
    return this.nativeIsReliable();
  }

  /**
   * @~japanese 指定したデータを相手に送信します
   */
  public boolean send(Object data) {
    // A null payload returns false without calling the error callback.
    if (null == data) {
      return false;
    }

    // Each serialization case either returns the send result or breaks out to the error report
    // below.
    switch (this.serialization()) {
      case BINARY:
      case BINARY_UTF8: {
        // Binary modes pass the object to native code unchanged and leave conversion to it.
        return this.nativeSend(data);
      }
      case JSON: {
        String json;
        // org.json values use their own toString; any other object, a String included, goes
        // through Gson, so the String hi is sent as "hi" with the quotes included.
        if (data instanceof JSONObject) {
          json = ((JSONObject) data).toString();
        } else if (data instanceof JSONArray) {
          json = ((JSONArray) data).toString();
        } else {
          json = (new Gson()).toJson(data);
        }

        // Parses the text back once as a check; text that fails returns false here without
        // reaching the error callback.
        try {
          (new JSONTokener(json)).nextValue();
        } catch (NullPointerException e) {
          return false;
        } catch (JSONException e) {
          return false;
        }
        return this.nativeSendString(json);
      }
      // With no serialization only String, ByteBuffer and byte[] can be sent; any other type
      // breaks out to the error report.
      case NONE: {
        if (data instanceof String) {
          return this.nativeSendString((String) data);

        } else if (data instanceof ByteBuffer) {
          return this.nativeSendByteBuffer((ByteBuffer) data);

        } else if (data instanceof byte[]) {
          return this.nativeSendByteArray((byte[]) data);

        }
        break;
      }
      default: {
        break;
      }
    }

    String serialization = BaseConnection.getSerialization(this.serialization());
    // For example, an Integer sent with NONE yields: It does not allow you send an 'class
    // java.lang.Integer' at the time of the serialization type 'none'.
    String errorMessage = String.format("It does not allow you send an '%s' at the time of the serialization type '%s'.",
        data.getClass().toString(), serialization);

    // The error is reported on the caller's thread rather than through the executor, and it is not
    // queued when no error callback is set.
    if (null != this.cbError) {
      PeerError error = new PeerError();
      error.type = PeerError.PeerErrorEnum.WEBRTC;
      error.setMessage(errorMessage);
      this.cbError.onCallback(error);
    }
    return false;
  }

  /**
   * @~japanese 接続のSerializationEnum
   * @return SerializationEnum
   */
  @Override
  public SerializationEnum serialization() {
    // Read from native code on each call, so send() and handleEventData use the current setting.
    return this.nativeGetSerializationType();
  }

  /**
   * @~japanese この接続で扱うオブジェクトタイプ
   * <p>
   * この接続で扱うオブジェクトタイプ("data" | "media")
   * </p>
   *
   * @return {String}
   */
  @Override
  public String type() {
    return BaseConnection.TYPE_DATA;
  }

  /**
   * @~japanese DataChannelを閉じる
   */
  private native void nativeClose();

  /**
   * @~japanese ネイティブのオブジェクトを破棄します
   */
  private native void nativeDispose();

  /**
   * @~japanese ネイティブオブエジェクトの終了
   */
  private native void nativeFinalize();

  /**
   * @~japanese 現在のバッファサイズ
   * @return サイズ
   */
  private native int nativeGetBufferSize();

  /**
   * @~japanese 接続のユニークID
   * @return 接続ID
   */
  private native String nativeGetConnectionId();

  /**
   * @~japanese 任意に設定できるラベル
   * @return ラベル
   */
  private native String nativeGetLabel();

  /**
   * @~japanese 任意に入力できるmetadata
   * @return メタデータ
   */
  private native String nativeGetMetadata();

  /**
   * @~japanese 接続先PeerのID
   * @return PeerID
   */
  private native String nativeGetPeerId();

  /**
   * @~japanese 接続のSerializationEnum
   * @return SerializationEnum
   */
  private native SerializationEnum nativeGetSerializationType();

  /**
   * @~japanese 接続情報を取得する
   * @param collector StatsCollectorCallback
   */
  private native void nativeGetStats(StatsCollectorCallback collector);

  /**
   * ネイティブオブジェクトの初期化
   * @param peer peer
   * @param listener ネイティブイベントリスナ
   */
  private native void nativeInitialize(Peer peer, NativeDataConnectionEventListener listener);

  /**
   * DataChannelがOpenか判定します
   * @return true=Open / false=Close
   */
  private native boolean nativeIsOpen();

  /**
   * @~japanese 接続の信頼性
   * @return 信頼性(true で信頼性あり)
   */
  private native boolean nativeIsReliable();

  /**
   * @~japanese TURNを利用しているか
   * @return true=TURN / false=not TURN
   */
  private native boolean nativeIsUseTURN();

  /**
   * @~japanese データ送信
   *
   * @param data 送信データ
   * @return true=Success / false=Failed
   */
  private native boolean nativeSend(Object data);

  /**
   * @~japanese byte[]のデータ送信
   *
   * @param data 送信データ
   * @return true=Success / false=Failed
   */
  private native boolean nativeSendByteArray(byte[] data);

  /**
   * @~japanese ByteBufferのデータ送信
   *
   * @param data 送信データ
   * @return true=Success / false=Failed
   */
  private native boolean nativeSendByteBuffer(ByteBuffer data);

  /**
   * ＠~japanese Stringの送信
   *
   * @param data 送信データ
   * @return true=Success / false=Failed
   */
  private native boolean nativeSendString(String data);

  /**
   * @~japanese eventTypeに対応したcallbackを実行する
   *
   * @param eventValue イベントタイプ
   * @param callback コールバック
   */
  private synchronized void dispatchQueuedEvent(final DataEventEnum eventValue, final OnCallback callback) {

    // Replay is posted to the executor so queued events reach the callback on the same looper as
    // live events, after those already posted.
    this.listenerExecutor.execute(new Runnable() {

      @Override
      public void run() {
        final ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(eventValue);
        if (null == queue) {
          return;
        }
        for (Object data : queue) {
          if (null == callback) {
            continue;
          }
          callback.onCallback(data);
        }
        // Removing the key after the loop keeps a later registration from seeing these events
        // again.
        callbackEventQueue.remove(eventValue);
      }
    });
  }

  /**
   * @~japanese イベント close
   */
  private void handleEventClose() {
    // The close callback sees the connection before its queues and native object are released.
    if (null != this.cbClose) {
      this.cbClose.onCallback(this);
    }

    this.callbackEventQueue.clear();
    this.destroy();
  }

  /**
   * @~japanese イベントData
   *
   * @param data 受信データ
   */
  private void handleEventData(Object data) {
    // Data that arrives with no data callback is dropped, never queued.
    if (null == this.cbData) {
      return;
    }

    // Only JSON-mode strings are decoded; in other modes the data is passed through as received.
    if ((SerializationEnum.JSON == this.serialization()) && (data instanceof String)) {

      String jsonString = (String) data;
      data = jsonString;

      try {
        // Decoding tries, in order, a JSON array, a JSON object, a quoted string, a long and a
        // double; for example [1,2] gives a JSONArray, {"a":1} a JSONObject, "hi" the string hi,
        // 42 a Long and 3.5 a Double.
        data = new JSONArray(jsonString);
      } catch (JSONException e) {
        try {
          data = new JSONObject(jsonString);
        } catch (JSONException f) {
          String quoted = null;

          // Quoted JSON string: strip the quotes and decode its JSON escapes
          Pattern p = Pattern.compile("^\\s*\\\"(.*)\\\"\\s*$");
          Matcher m = p.matcher(jsonString);
          if (m.find() && (m.groupCount() > 0)) {
            String inner = m.group(1);
            if (null != inner) {
              // Fallback result if the full decode below fails: only escaped quotes are unescaped.
              quoted = inner.replaceAll("\\\\\"", "\"");
              try {
                // Decodes the whole input so escapes such as \n are resolved; the result is used
                // only when it is a String with nothing but whitespace after it.
                JSONTokener tokener = new JSONTokener(jsonString);
                Object value = tokener.nextValue();
                if ((value instanceof String) && (0 == tokener.nextClean())) {
                  quoted = (String) value;
                }
              } catch (JSONException t) {
              }
            }
          }

          // Text that is not quoted is tried as a number; for example true or abc fits neither and
          // becomes null.
          if (null == quoted) {
            try {
              long longValue = Long.valueOf(jsonString);
              data = longValue;

            } catch (NumberFormatException g) {
              try {
                double doubleValue = Double.valueOf(jsonString);
                data = doubleValue;
              } catch (NumberFormatException h) {
                data = null;
              }
            }
          } else {
            data = quoted;
          }
        }
      }

      // JSON text that cannot be decoded is dropped without calling the data callback.
      if (null == data) {
        return;
      }
    }

    this.cbData.onCallback(data);
  }

  /**
   * @~japanese イベント error
   *
   * @param type エラータイプ
   * @param message エラーメッセージ
   */
  private void handleEventError(String type, String message) {
    PeerError data = new PeerError(type, message);

    if (null != this.cbError) {
      this.cbError.onCallback(data);
    } else {
      // With no error callback, the error is kept and delivered when on(ERROR, ...) registers one.
      this.queueDeferredEvent(DataEventEnum.ERROR, data);
    }
  }

  /**
   * @~japanese イベント open
   */
  private void handleEventOpen() {
    if (null != this.cbOpen) {
      this.cbOpen.onCallback(this);
    } else {
      // The connection itself is queued so that a later on(OPEN, ...) receives it.
      this.queueDeferredEvent(DataEventEnum.OPEN, this);
    }
  }

  /**
   * @~japanese eventTypeに対応したキューにイベントを積む
   *
   * @param eventValue イベントタイプ
   * @param data データ
   */
  private synchronized void queueDeferredEvent(DataEventEnum eventValue, Object data) {
    // Synchronized so that looking up and creating the queue for an event type cannot interleave
    // with another call to this method.
    ConcurrentLinkedQueue<Object> queue = this.callbackEventQueue.get(eventValue);
    if (null == queue) {
      queue = new ConcurrentLinkedQueue<>();
      this.callbackEventQueue.put(eventValue, queue);
    }
    queue.add(data);
  }
}
