// Stand-in for the nend ad SDK (not served): the video ad type its listeners receive. Shows no ad.
package net.nend.android;

public interface NendAdVideo {
}
