// Stand-in for Mp4Composer-android (com.daasuu, not served): copies the chosen time range of the
// source video's tracks into an MP4 at the destination path (MediaExtractor to MediaMuxer, no
// re-encoding: size, fill mode and codec requests are kept as given by the source), reporting
// progress and completion to the listener from its own worker thread.
package com.daasuu.mp4compose.composer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.VideoFormatMimeType;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Mp4Composer {
    private static final int BUFFER_SIZE = 1024 * 1024;

    public interface Listener {
        /** Progress in [0, 1]. */
        void onProgress(double progress);

        /** Presentation time, in the output, of the last video sample written. */
        void onCurrentWrittenVideoTime(long timeUs);

        void onCompleted();

        /**
         * Never called in this stub, which has no way to stop a running compose; the library calls
         * it after cancel().
         */
        void onCanceled();

        void onFailed(Exception exception);
    }

    private final Uri srcUri;
    private final String destPath;
    private final Context context;
    private int width;
    private int height;
    private FillMode fillMode = FillMode.PRESERVE_ASPECT_FIT;
    private VideoFormatMimeType videoFormatMimeType;
    private long trimStartMs = 0;
    private long trimEndMs = -1;
    private Listener listener;
    private ExecutorService executorService;

    public Mp4Composer(Uri srcUri, String destPath, Context context) {
        this.srcUri = srcUri;
        this.destPath = destPath;
        this.context = context;
    }

    /**
     * Stored but never read in this stub, which copies the source's encoded frames at their own
     * size; the library re-encodes the video to the requested width and height.
     */
    public Mp4Composer size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Stored but never read here, because this stub does no scaling; the library uses the fill
     * mode to fit the video into the output size.
     */
    public Mp4Composer fillMode(FillMode fillMode) {
        this.fillMode = fillMode;
        return this;
    }

    /** The range to keep, in milliseconds; an end of -1 keeps everything after the start. */
    public Mp4Composer trim(long trimStartMs, long trimEndMs) {
        this.trimStartMs = trimStartMs;
        this.trimEndMs = trimEndMs;
        return this;
    }

    /**
     * Stored but never read; this stub copies the source's own encoded data instead of encoding to
     * the requested codec as the library does.
     */
    public Mp4Composer videoFormatMimeType(VideoFormatMimeType videoFormatMimeType) {
        this.videoFormatMimeType = videoFormatMimeType;
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        if (executorService != null) {
            return this;
        }
        executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    compose();
                    if (listener != null) {
                        listener.onCompleted();
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onFailed(e);
                    }
                } finally {
                    executorService.shutdown();
                }
            }
        });
        return this;
    }

    /**
     * Moves samples from MediaExtractor straight into MediaMuxer without decoding or encoding,
     * unlike the library's transcoding pipeline.
     */
    private void compose() throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(context, srcUri, null);
            int trackCount = extractor.getTrackCount();
            int[] outTrack = new int[trackCount];
            int videoTrack = -1;
            long durationUs = 0;
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                outTrack[i] = -1;
                if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    continue;
                }
                extractor.selectTrack(i);
                outTrack[i] = muxer.addTrack(format);
                if (mime.startsWith("video/") && videoTrack < 0) {
                    videoTrack = i;
                    if (format.containsKey("rotation-degrees")) {
                        muxer.setOrientationHint(format.getInteger("rotation-degrees"));
                    }
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                }
            }

            long startUs = trimStartMs * 1000L;
            long endUs = trimEndMs < 0 ? durationUs : Math.min(trimEndMs * 1000L, durationUs > 0 ? durationUs : Long.MAX_VALUE);
            if (startUs > 0) {
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            // A sync frame before the start is kept, so the first written sample may begin a
            // little earlier than asked; times are shifted so the output starts at zero.
            long firstUs = -1;

            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            double lastProgress = -1;
            while (true) {
                int track = extractor.getSampleTrackIndex();
                if (track < 0) {
                    break;
                }
                long sampleUs = extractor.getSampleTime();
                if (endUs > 0 && sampleUs > endUs) {
                    break;
                }
                if (firstUs < 0) {
                    firstUs = sampleUs;
                }
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                if (outTrack[track] >= 0) {
                    info.set(0, size, Math.max(0, sampleUs - firstUs), toBufferFlags(extractor.getSampleFlags()));
                    muxer.writeSampleData(outTrack[track], buffer, info);
                    if (listener != null && track == videoTrack) {
                        listener.onCurrentWrittenVideoTime(info.presentationTimeUs);
                    }
                }
                if (listener != null && endUs > startUs) {
                    double progress = Math.min(1d, Math.max(0d, (sampleUs - startUs) / (double) (endUs - startUs)));
                    if (progress - lastProgress >= 0.01) {
                        lastProgress = progress;
                        listener.onProgress(progress);
                    }
                }
                if (!extractor.advance()) {
                    break;
                }
            }
            if (listener != null) {
                listener.onProgress(1d);
            }
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
    }

    private static int toBufferFlags(int sampleFlags) {
        int flags = 0;
        if ((sampleFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
            flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
        return flags;
    }
}
