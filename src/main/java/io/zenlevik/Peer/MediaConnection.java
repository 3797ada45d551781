package io.zenlevik.Peer;

import io.zenlevik.Peer.Browser.MediaStream;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @~japanese Peer同士のメディアのやりとりを担う。
 */
public final class MediaConnection extends BaseConnection {

  /**
   * Tag
   */
  private static final String TAG = "ZenleVikAndroid_" + MediaConnection.class.getSimpleName();

  public enum MediaEventEnum {

    /**
     * ストリーム
     */
    STREAM,
    /**
     * ストリーム削除
     */
    REMOVE_STREAM,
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
   * Only ERROR events are ever queued here.
   */
  private final ConcurrentHashMap<MediaEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue = new ConcurrentHashMap<>();
  /**
   * Passing true binds the handler to the main looper, so every callback runs on the main thread.
   */
  private final LooperExecutor  listenerExecutor	= new LooperExecutor(true);

  /**
   * native context
   */
  private volatile long nativeContext;

  /**
   * callback
   */
  private OnCallback cbStream;

  private OnCallback cbRemoveStream;

  private OnCallback cbClose;

  private OnCallback cbError;

  /**
   * @~japanese ネイティブイベントリスナ
   *
   */
  private interface NativeMediaConnectionEventListener {

    /**
     * @~japanese CLOSEイベント
     */
    void onClose();

    /**
     * @~japanese ERRORイベント
     *
     * @param type エラータイプ
     * @param message エラーメッセージ
     */
    void onError(String type, String message);

    /**
     * @~japanese RemoveStreamイベント
     *
     * @param stream RemoveStream
     */
    void onRemoveStream(MediaStream stream);

    /**
     * @~japanese Streamイベント
     *
     * @param stream Stream
     */
    void onStream(MediaStream stream);
  }

  /**
   * @~japanese ネイティブイベントリスナクラス
   *
   */
  private static class Listener implements NativeMediaConnectionEventListener {

    /**
     * connection
     */
    private final WeakReference<MediaConnection> weakConnection;

    /**
     * @~japanese コンストラクタ
     *
     * @param connection connection
     */
    Listener(MediaConnection connection) {
      super();
      // A weak reference lets the connection be collected while native code still holds this
      // listener. After collection, events are dropped.
      this.weakConnection = new WeakReference<>(connection);
    }

    /**
     * @~japanese CLOSE通知
     */
    @Override
    public void onClose() {
      final MediaConnection connection = this.weakConnection.get();
      if (null == connection) {
        return;
      }
      connection.listenerExecutor.execute(new Runnable() {
        @Override
        public void run() {
          connection.handleEventClose();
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
      final MediaConnection connection = this.weakConnection.get();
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

    /**
     * @~japanese RemoveStream通知
     *
     * @param stream RemoveStreamStream
     */
    @Override
    public void onRemoveStream(final MediaStream stream) {
      final MediaConnection connection = this.weakConnection.get();
      if (null == connection) {
        return;
      }
      connection.listenerExecutor.execute(new Runnable() {
        @Override
        public void run() {
          connection.handleEventRemoveStream(stream);
        }
      });
    }

    /**
     * @~japanese Stream通知
     *
     * @param stream Stream
     */
    @Override
    public void onStream(final MediaStream stream) {
      final MediaConnection connection = this.weakConnection.get();
      if (null == connection) {
        return;
      }
      connection.listenerExecutor.execute(new Runnable() {
        @Override
        public void run() {
          connection.handleEventStream(stream);
        }
      });
    }
  }

  /**
   * @~japanese 接続を返答する
   *
   * streamを渡さずに返答する。
   */
  public void answer() {
    // Answers with both the stream and the option null.
    this.answer(null, null);
  }

  /**
   * @~japanese 接続を返答する
   *
   * 指定のstreamを渡して返答する。
   */
  public void answer(MediaStream stream) {
    this.answer(stream, null);
  }

  /**
   * @~japanese 接続を返答する
   *
   * 指定のstreamを渡して返答する。
   *
   * @param stream MediaStream
   * @param option AnswerOption
   */
  public void answer(MediaStream stream, AnswerOption option) {
		this.nativeAnswer(stream, option);
	}

  /**
   * @~japanese 接続を終了します
   */
  public void close() {
		this.nativeClose();
	}

  /**
   * @~japanese 接続のユニークID
   *
   * @return 接続ID
   */
  @Override
  public String connectionId() {
		return this.nativeGetConnectionId();
	}

  /**
   * @~japanese コンストラクタ
   */
  private MediaConnection() {
    super();
  }

  /**
   * @~japanese コンストラクタ
   *
   * @param nativeContext ネイティブコンテキスト
   * @param peer peer
   */
  MediaConnection(long nativeContext, Peer peer) {
    super(peer);
		// Must start before nativeInitialize so that early native events are not discarded.
		this.listenerExecutor.requestStart();
		this.nativeContext = nativeContext;
		this.nativeInitialize(peer, new Listener(this));
  } 
  
  
  /**
   * @~japanese ネイティブオブジェクトを破棄します
   */ 
	@Override
	void destroy() {
		super.destroy();
		this.nativeDispose();
	}

  /**
   * @~japanese finalize
   */
	@Override
	public void finalize() {
		this.nativeFinalize();
		// With runOnMainThread set, this only clears running.
		this.listenerExecutor.requestStop();
    try {
      super.finalize();
    } catch (Throwable e) {
    }
	}

  /**
   * [NativeContext]
   *
   * @return {long}
   */
	@Override
	long getNativeContext() {
    return this.nativeContext;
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
   * @~japanese 接続がOpenか判定します
   *
   * @return true=open false=Close
   */
  @Override
  public boolean isOpen() {
    return this.nativeIsOpen();
  }

  /**
   * @~japanese 任意に設定できるラベル
   *
   * @return ラベル
   */
  @Override
  public String label() {
    return this.nativeGetLabel();
  }

  /**
   * @~japanese 任意に入力できるmetadata
   *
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
  public void on(MediaEventEnum eventType, OnCallback callback) {
		// Only ERROR replays queued events. STREAM, REMOVE_STREAM and CLOSE events that fire
		// before registration are lost.
		switch (eventType) {
      case STREAM: {
        this.cbStream = callback;
        break;
      }
      case REMOVE_STREAM: {
        this.cbRemoveStream = callback;
        break;
      }
      case CLOSE: {
        this.cbClose = callback;
        break;
      }
      case ERROR: {
				this.cbError = callback;
				this.dispatchQueuedEvent(eventType, callback);
        break;
      }
    }
  }

  /**
   * @~japanese 接続先PeerのID
   *
   * @return {String}
   */
  @Override
  public String peer() {
    return this.nativeGetPeerId();
  }

  /**
   * @~japanese メディアストリームを置き換える
   *
   * @param stream MediaStream
   */
  public void replaceStream(MediaStream stream) {
		this.nativeReplaceStream(stream);
	}

  /**
   * @~japanese この接続で扱うオブジェクトタイプ
   *
   * この接続で扱うオブジェクトタイプ("data" | "media")
   *
   * @return {String}
   */
  @Override
  public String type() {
		return BaseConnection.TYPE_MEDIA;
  }

  /**
   * @~japanese クローズ
   */
  private native void nativeClose();

	/**
	 * ネイティブオブジェクトを破棄します
	 */
	private native void nativeDispose();

	/**
	 * ネイティブオブエジェクトの終了
	 */
	private native void nativeFinalize();

  /**
   * @~japanese 接続のユニークID
   *
   * @return 接続ID
   */
  private native String nativeGetConnectionId();

  /**
   * @~japanese 任意に設定できるラベル
   *
   * @return ラベル
   */
  private native String nativeGetLabel();

	/**
	 * 任意に入力できるmetadata
	 */
	private native String nativeGetMetadata();

	/**
	 * 接続先PeerのID
	 */
	private native String nativeGetPeerId();

  /**
   * @~japanese 接続情報を取得する
   *
   * @param collector StatsCollectorCallback
   */
  private native void nativeGetStats(StatsCollectorCallback collector);

  /**
   * @~japanese ネイティブオブジェクトの初期化
   *
   * @param peer peer
   * @param listener ネイティブイベントリスナ
   */
  private native void nativeInitialize(Peer peer, NativeMediaConnectionEventListener listener);

  /**
   * @~japanese 接続を返答する
   *
   * 指定のstreamを渡して返答する。
   *
   * @param stream MediaStream
   * @param option AnswerOption
   */
	private native void nativeAnswer(MediaStream stream, AnswerOption option);
	
	/**
	 * 指定したstreamでメディアストリームを置き換えます。
	 * @param stream MediaStream
	 */
	private native void nativeReplaceStream(MediaStream stream);
	
	/**
	 * @~japanese 接続がOpenか判定します
	 *
	 * @return true=Open / false=Close
	 */
	private native boolean nativeIsOpen();

  /**
   * @~japanese eventTypeに対応したcallbackを実行する
   *
   * @param eventValue イベントタイプ
   * @param callback コールバック
   */
  private synchronized void dispatchQueuedEvent(final MediaEventEnum eventValue, final OnCallback callback) {
    
		// The replay runs on the executor, so it is ordered after events that were already posted.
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
        // The queue is removed even when the callback is null, so those events are discarded.
        callbackEventQueue.remove(eventValue);
      }
    });
  }

  /**
   * @~japanese イベント close
   */
  private void handleEventClose() {
    // The close callback receives the connection before destroy() clears the provider and disposes
    // the native object.
    if (null != this.cbClose) {
      this.cbClose.onCallback(this);
    }

    // Queued errors that were never delivered are dropped on close.
    this.callbackEventQueue.clear();
    this.destroy();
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
      this.queueDeferredEvent(MediaEventEnum.ERROR, data);
    }
  }

  /**
   * @~japanese イベント RemoveStream
   *
   * @param stream Stream
   */
  private void handleEventRemoveStream(MediaStream stream) {
    // A stream removal with no callback registered is dropped; it is never queued.
    if (null == this.cbRemoveStream) {
      return;
    }
    this.cbRemoveStream.onCallback(stream);
  }

  /**
   * @~japanese イベント Stream
   *
   * @param stream Stream
   */
  private void handleEventStream(MediaStream stream) {
    // A new stream with no callback registered is dropped; it is never queued.
    if (null == this.cbStream) {
      return;
    }
    this.cbStream.onCallback(stream);
  }


  /**
   * @~japanese eventTypeに対応したキューにイベントを積む
   *
   * @param eventValue イベントタイプ
   * @param data データ
   */
  private synchronized void queueDeferredEvent(MediaEventEnum eventValue, Object data) {
    // Synchronized so two threads cannot create separate queues for the same event type.
    ConcurrentLinkedQueue<Object> queue = this.callbackEventQueue.get(eventValue);
    if (null == queue) {
      queue = new ConcurrentLinkedQueue<>();
      this.callbackEventQueue.put(eventValue, queue);
    }
    queue.add(data);
  }
}
