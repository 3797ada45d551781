package app.metrics;

/**
 * A recorded request's outcome: its response, or the error it ended with.
 */
public interface RecordSource {
    /**
     * The error the request ended with, if it ended in one.
     */
    ErrorInfo getErrorInfo();

    ResponseInfo getResponseInfo();
}
