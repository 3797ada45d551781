/*
 * Single-method callback that receives a stats report object.
 */
package io.zenlevik.Peer;

/**
 * ＜ZenleVikPeer＞getStatsの結果を受け取るコールバックです。
 */
public interface StatsCollectorCallback {
    void onStatsDelivered(Object report);
}
