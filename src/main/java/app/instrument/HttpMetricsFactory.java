package app.instrument;

import com.google.firebase.perf.util.Timer;

import app.net.model.TaskWrapper;
import app.config.PerfConfig;
import app.perf.MetricsBuilder;

public class HttpMetricsFactory implements TaskWrapper {
    /**
     * The wrapper, timer and timestamp arguments are accepted but not used here.
     */
    public HttpMetricsFactory(TaskWrapper taskWrapper, PerfConfig perfConfig, Timer timer, long timestamp) {
        // Only the builder creation happens here; its result is not kept.
        MetricsBuilder.create(perfConfig);
    }
}
