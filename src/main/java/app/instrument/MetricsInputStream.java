/*
 * Wraps an InputStream and records response metrics on a NetworkRequestMetricBuilder while the
 * body is consumed, timed by a shared Timer. Each read updates the payload byte count and, on the
 * first read, the response-initiated time. Reaching end of stream or calling close sets the
 * completion time and builds the metric. Every delegated operation that throws IOException first
 * stamps the completion time and logs the builder as an error, then rethrows the same exception to
 * the caller.
 */
package app.instrument;

import com.google.firebase.perf.util.Timer;

import java.io.IOException;
import java.io.InputStream;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil;

public final class MetricsInputStream extends InputStream {
    /**
     * Running payload byte total, pushed to the builder after each read or skip; -1 marks that
     * nothing has been counted, and close only reports it when it differs from -1.
     */
    private long bytesRead = -1;
    private final InputStream delegate;
    /**
     * Completion time in timer microseconds; it stays -1 until end of stream is seen or close
     * runs, and once set it is never overwritten.
     */
    private long endTime = -1;
    private long firstReadTime;
    private final NetworkRequestMetricBuilder metrics;
    private final Timer timer;

    public MetricsInputStream(InputStream inputStream, NetworkRequestMetricBuilder metricsBuilder, Timer timer) {
        this.timer = timer;
        this.delegate = inputStream;
        this.metrics = metricsBuilder;
        // Starts from whatever response-initiated time the builder already holds, so the reads
        // below only fill it in when that value is -1.
        this.firstReadTime = metricsBuilder.getTimeToResponseInitiatedMicros();
    }

    @Override // java.io.InputStream
    public int available() throws IOException {
        try {
            return this.delegate.available();
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        long now = this.timer.getDurationMicros();
        // Keeps the end-of-stream time if a read already hit -1; otherwise the close time becomes
        // the completion time.
        if (this.endTime == -1) {
            this.endTime = now;
        }
        // The builder's values are only set and built after the delegate closes successfully; a
        // failing close takes the error path instead.
        try {
            this.delegate.close();
            if (this.bytesRead != -1) {
                this.metrics.setResponsePayloadBytes(this.bytesRead);
            }
            if (this.firstReadTime != -1) {
                this.metrics.setTimeToResponseInitiatedMicros(this.firstReadTime);
            }
            this.metrics.setTimeToResponseCompletedMicros(this.endTime);
            this.metrics.build();
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }

    @Override // java.io.InputStream
    public void mark(int readLimit) {
        this.delegate.mark(readLimit);
    }

    @Override // java.io.InputStream
    public boolean markSupported() {
        return this.delegate.markSupported();
    }

    @Override // java.io.InputStream
    public int read() throws IOException {
        try {
            int read = this.delegate.read();
            long now = this.timer.getDurationMicros();
            // Only the first timed read sets this, giving the moment the body started arriving.
            if (this.firstReadTime == -1) {
                this.firstReadTime = now;
            }
            // Only the first -1 result takes this branch, because endTime is set here and the
            // guard then fails on later calls.
            if (read == -1 && this.endTime == -1) {
                this.endTime = now;
                this.metrics.setTimeToResponseCompletedMicros(this.endTime);
                this.metrics.build();
            } else {
                // The single-byte read counts exactly one byte per returned value, whatever value
                // from 0 to 255 it holds.
                this.bytesRead++;
                this.metrics.setResponsePayloadBytes(this.bytesRead);
            }
            return read;
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }

    @Override // java.io.InputStream
    public int read(byte[] buffer) throws IOException {
        try {
            int read = this.delegate.read(buffer);
            long now = this.timer.getDurationMicros();
            if (this.firstReadTime == -1) {
                this.firstReadTime = now;
            }
            if (read == -1 && this.endTime == -1) {
                this.endTime = now;
                this.metrics.setTimeToResponseCompletedMicros(this.endTime);
                this.metrics.build();
            } else {
                // The bulk read adds the count the delegate reports, not the buffer length, since
                // the delegate may fill only part of the buffer.
                this.bytesRead += (long) read;
                this.metrics.setResponsePayloadBytes(this.bytesRead);
            }
            return read;
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }

    @Override // java.io.InputStream
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int read = this.delegate.read(buffer, offset, length);
            long now = this.timer.getDurationMicros();
            if (this.firstReadTime == -1) {
                this.firstReadTime = now;
            }
            if (read == -1 && this.endTime == -1) {
                this.endTime = now;
                this.metrics.setTimeToResponseCompletedMicros(this.endTime);
                this.metrics.build();
            } else {
                this.bytesRead += (long) read;
                this.metrics.setResponsePayloadBytes(this.bytesRead);
            }
            return read;
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }

    @Override // java.io.InputStream
    public void reset() throws IOException {
        try {
            this.delegate.reset();
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }

    @Override // java.io.InputStream
    public long skip(long count) throws IOException {
        try {
            long skip = this.delegate.skip(count);
            long now = this.timer.getDurationMicros();
            if (this.firstReadTime == -1) {
                this.firstReadTime = now;
            }
            // Unlike the read methods, this branch records the completion time but does not build
            // the metric; skipped bytes are added to the payload count like read bytes.
            if (skip == -1 && this.endTime == -1) {
                this.endTime = now;
                this.metrics.setTimeToResponseCompletedMicros(this.endTime);
            } else {
                this.bytesRead += skip;
                this.metrics.setResponsePayloadBytes(this.bytesRead);
            }
            return skip;
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }
}
