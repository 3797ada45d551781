package io.zenlevik.Peer;

/**
 * ＜ZenleVikPeer＞CallOption: native 側へそのまま渡されるオプションです。アプリは既定値のまま使います。
 */
public class CallOption {
}
