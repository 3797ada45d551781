/*
 * Immutable record of one request with its timestamp and its request, response and error details,
 * exposed through public final fields and getters, two of which satisfy RecordSource.
 */
package app.metrics;

public class RequestRecord implements RecordSource {
    public final long timestamp;
    public final RequestInfo requestInfo;
    public final ResponseInfo responseInfo;
    public final ErrorInfo errorInfo;

    // The two trailing int arguments are accepted but not stored.
    public RequestRecord(long timestamp, RequestInfo requestInfo, ResponseInfo responseInfo, ErrorInfo errorInfo, int firstIgnored, int secondIgnored) {
        this.timestamp = timestamp;
        this.requestInfo = requestInfo;
        this.responseInfo = responseInfo;
        this.errorInfo = errorInfo;
    }

    @Override // app.metrics.RecordSource
    public ErrorInfo getErrorInfo() {
        return this.errorInfo;
    }

    @Override // app.metrics.RecordSource
    public ResponseInfo getResponseInfo() {
        return this.responseInfo;
    }

    public RequestInfo getRequestInfo() {
        return this.requestInfo;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Strict comparison: with timestamp 1000, isBefore(1000) is false and isBefore(1001) is true.
     */
    public boolean isBefore(long time) {
        return this.timestamp < time;
    }
}
