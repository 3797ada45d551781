/*
 * Single-method callback that receives one event-specific object.
 */
package io.zenlevik.Peer;

/**
 * ＜ZenleVikPeer＞イベント発生時に呼ばれるコールバックです。引数はイベントごとのオブジェクトです。
 */
public interface OnCallback {
    void onCallback(Object object);
}
