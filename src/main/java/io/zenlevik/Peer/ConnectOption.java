package io.zenlevik.Peer;

/**
 * ＜ZenleVikPeer＞ConnectOption: native 側へそのまま渡されるオプションです。アプリは既定値のまま使います。
 */
public class ConnectOption {
}
