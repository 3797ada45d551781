// Stand-in for Firebase Performance (firebase-perf, not served): receives finished network
// metrics and keeps them in memory; nothing is sent anywhere.
package com.google.firebase.perf.transport;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;

import java.util.ArrayList;
import java.util.List;

public class TransportManager {
    private static final TransportManager instance = new TransportManager();

    private final List<NetworkRequestMetricBuilder> logged = new ArrayList<>();

    private TransportManager() {
    }

    public static TransportManager getInstance() {
        return instance;
    }

    public synchronized void log(NetworkRequestMetricBuilder metric) {
        logged.add(metric);
    }
}
