package io.zenlevik.Peer;

/**
 * ＜ZenleVikPeer＞AnswerOption: native 側へそのまま渡されるオプションです。アプリは既定値のまま使います。
 */
public class AnswerOption {
}
