package io.zenlevik.Peer;

import java.util.ArrayList;

/**
 * Settings read when a Peer is created. The defaults give a secure, TURN-enabled ZENLEVIK peer with
 * no logging, and key, host, path and credential left null.
 */
public class PeerOption {

    public Peer.PeerTypeEnum type;

    public String key;

    public String host;

    public int port;

    public String path;

    public boolean secure;

    public ArrayList<IceConfig> config;

    public Peer.DebugLevelEnum debug;

    public String domain;

    public boolean turn;

    public boolean vp8hwcodec;

    public boolean hwcodec;

    public boolean opensles;

    public PeerCredential credential;

    public PeerOption() {
        this.type = Peer.PeerTypeEnum.ZENLEVIK;
        this.key = null;
        this.host = null;
        // Zero here together with a null host and path leaves those values unset.
        this.port = 0;
        this.path = null;
        this.secure = true;
        this.config = null;
        this.debug = Peer.DebugLevelEnum.NO_LOGS;
        this.domain = null;
        this.turn = true;
        this.vp8hwcodec = false;
        this.hwcodec = true;
        this.opensles = true;
        this.credential = null;
    }
}
