package app.instrument;

import com.google.firebase.perf.util.Timer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

import app.perf.MetricsBuilder;

public class MetricsResponseHandler<T> implements ResponseHandler<T> {
    private final ResponseHandler<? extends T> delegate;
    private final Timer timer;
    private final MetricsBuilder metrics;

    public MetricsResponseHandler(ResponseHandler<? extends T> responseHandler, Timer timer, MetricsBuilder metricsBuilder) {
        this.delegate = responseHandler;
        this.timer = timer;
        this.metrics = metricsBuilder;
    }

    @Override
    public T handleResponse(HttpResponse httpResponse) throws IOException {
        // All metrics are recorded and built before the delegate runs. Its processing time is
        // excluded, and the metrics stand even if it throws.
        this.metrics.setResponseEndTime(this.timer.b());
        this.metrics.setResponseCode(httpResponse.getStatusLine().getStatusCode());
        Long contentLength = MetricsUtil.getContentLength(httpResponse);
        // A missing length or content type leaves the builder's value unchanged.
        if (contentLength != null) {
            this.metrics.setResponseBytes(contentLength);
        }
        String contentType = MetricsUtil.getContentType(httpResponse);
        if (contentType != null) {
            this.metrics.setContentType(contentType);
        }
        this.metrics.build();
        return this.delegate.handleResponse(httpResponse);
    }
}
