package io.zenlevik.Peer;

/**
 * ＜ZenleVikPeer＞PeerCredential: native 側へそのまま渡されるオプションです。アプリは既定値のまま使います。
 */
public class PeerCredential {
}
