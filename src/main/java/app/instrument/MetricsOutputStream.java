/*
 * Wraps an OutputStream and records request metrics on a NetworkRequestMetricBuilder as the body
 * is written. Writes accumulate the request payload size, and close reports that size together
 * with the request-completed time. Any IOException from the delegate stamps the response-completed
 * time and logs the builder as an error before being rethrown.
 */
package app.instrument;

import com.google.firebase.perf.util.Timer;

import java.io.IOException;
import java.io.OutputStream;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil;

public final class MetricsOutputStream extends OutputStream {
    /**
     * Package-visible running count of written bytes; -1 means no write has been counted, and
     * close then leaves the payload size unset.
     */
    long bytesWritten = -1;
    private final OutputStream delegate;
    NetworkRequestMetricBuilder metrics;
    private final Timer timer;

    public MetricsOutputStream(OutputStream outputStream, NetworkRequestMetricBuilder metricsBuilder, Timer timer) {
        this.delegate = outputStream;
        this.metrics = metricsBuilder;
        this.timer = timer;
    }

    @Override // java.io.OutputStream, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        // Both values are set before the delegate closes, so they are recorded even when the close
        // itself fails.
        if (this.bytesWritten != -1) {
            this.metrics.setRequestPayloadBytes(this.bytesWritten);
        }
        this.metrics.setTimeToRequestCompletedMicros(this.timer.getDurationMicros());
        try {
            this.delegate.close();
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }

    @Override // java.io.OutputStream, java.io.Flushable
    public void flush() throws IOException {
        try {
            this.delegate.flush();
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }

    @Override // java.io.OutputStream
    public void write(int value) throws IOException {
        try {
            this.delegate.write(value);
            // The count advances only after the delegate write returns, so a write that throws is
            // not counted.
            this.bytesWritten++;
            this.metrics.setRequestPayloadBytes(this.bytesWritten);
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }

    @Override // java.io.OutputStream
    public void write(byte[] buffer) throws IOException {
        try {
            this.delegate.write(buffer);
            // Adds the whole array length because write(byte[]) sends every element of the buffer.
            this.bytesWritten += (long) buffer.length;
            this.metrics.setRequestPayloadBytes(this.bytesWritten);
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }

    @Override // java.io.OutputStream
    public void write(byte[] buffer, int offset, int length) throws IOException {
        try {
            this.delegate.write(buffer, offset, length);
            // Only length bytes starting at offset are sent, so length rather than buffer.length
            // is added.
            this.bytesWritten += (long) length;
            this.metrics.setRequestPayloadBytes(this.bytesWritten);
        } catch (IOException e) {
            this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metrics);
            throw e;
        }
    }
}
