/*
 * Wraps an Apache HttpClient ResponseHandler so that each handled response first completes a
 * network metric before the wrapped handler produces the result. The metric carries the status
 * code and timing, plus payload size and content type when they are available.
 */
package app.instrument;

import com.google.firebase.perf.util.Timer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil;

public class MetricsResponseHandler<T> implements ResponseHandler<T> {
    private final ResponseHandler<? extends T> delegate;
    private final Timer timer;
    private final NetworkRequestMetricBuilder metrics;

    public MetricsResponseHandler(ResponseHandler<? extends T> responseHandler, Timer timer, NetworkRequestMetricBuilder metricsBuilder) {
        this.delegate = responseHandler;
        this.timer = timer;
        this.metrics = metricsBuilder;
    }

    @Override
    public T handleResponse(HttpResponse httpResponse) throws IOException {
        this.metrics.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
        this.metrics.setHttpResponseCode(httpResponse.getStatusLine().getStatusCode());
        Long contentLength = NetworkRequestMetricBuilderUtil.getApacheHttpMessageContentLength(httpResponse);
        // A null from the helper leaves the payload size unset rather than failing.
        if (contentLength != null) {
            this.metrics.setResponsePayloadBytes(contentLength);
        }
        String contentType = NetworkRequestMetricBuilderUtil.getApacheHttpResponseContentType(httpResponse);
        if (contentType != null) {
            this.metrics.setResponseContentType(contentType);
        }
        // The metric is built before delegating, so it is recorded even if the wrapped handler
        // throws; the delegate's result or exception passes through unchanged.
        this.metrics.build();
        return this.delegate.handleResponse(httpResponse);
    }
}
