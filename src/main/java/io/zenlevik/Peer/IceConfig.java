package io.zenlevik.Peer;

/**
 * ＜ZenleVikPeer＞IceConfig: native 側へそのまま渡されるオプションです。アプリは既定値のまま使います。
 */
public class IceConfig {
}
