// Stand-in for Mp4Composer-android (com.daasuu, not served): the video codec asked of the output.
// The stand-in composer copies the source's own encoded video, so it keeps the request only.
package com.daasuu.mp4compose;

/**
 * The library offers more codecs, such as HEVC.
 */
public enum VideoFormatMimeType {
    AVC
}
