/*
 * Implements OkHttp's Callback with empty onFailure and onResponse bodies, so neither a failed nor
 * a completed call causes any work here. The constructor's callback, timer and timestamp arguments
 * are not stored.
 */
package app.instrument;

import com.google.firebase.perf.util.Timer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil;

public class HttpMetricsFactory implements Callback {
    public HttpMetricsFactory(Callback taskWrapper, TransportManager perfConfig, Timer timer, long timestamp) {
        // Only the builder creation happens here; its result is not kept.
        NetworkRequestMetricBuilder.builder(perfConfig);
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
    }
}
