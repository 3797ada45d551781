// Stand-in for Mp4Composer-android (com.daasuu, not served): how the video is fitted into the
// output size. The stand-in composer copies the video without re-encoding, so it keeps the fit.
package com.daasuu.mp4compose;

/**
 * The library also has PRESERVE_ASPECT_CROP and CUSTOM.
 */
public enum FillMode {
    PRESERVE_ASPECT_FIT
}
