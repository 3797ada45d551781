// Stand-in for Firebase Performance (firebase-perf, not served): collects the sizes, times and
// response details of one network request and hands them, once built, to the TransportManager.
package com.google.firebase.perf.metrics;

import com.google.firebase.perf.transport.TransportManager;

public final class NetworkRequestMetricBuilder {
    private final TransportManager transportManager;
    private Integer httpResponseCode;
    private long requestPayloadBytes = -1;
    private long responsePayloadBytes = -1;
    private long timeToRequestCompletedMicros = -1;
    private long timeToResponseInitiatedMicros = -1;
    private long timeToResponseCompletedMicros = -1;
    private String responseContentType;
    private boolean clientError;
    private boolean reportSent;

    private NetworkRequestMetricBuilder(TransportManager transportManager) {
        this.transportManager = transportManager;
    }

    public static NetworkRequestMetricBuilder builder(TransportManager transportManager) {
        return new NetworkRequestMetricBuilder(transportManager);
    }

    public NetworkRequestMetricBuilder setHttpResponseCode(int code) {
        httpResponseCode = code;
        return this;
    }

    public boolean hasHttpResponseCode() {
        return httpResponseCode != null;
    }

    public NetworkRequestMetricBuilder setRequestPayloadBytes(long bytes) {
        requestPayloadBytes = bytes;
        return this;
    }

    public NetworkRequestMetricBuilder setTimeToRequestCompletedMicros(long time) {
        timeToRequestCompletedMicros = time;
        return this;
    }

    public NetworkRequestMetricBuilder setTimeToResponseInitiatedMicros(long time) {
        timeToResponseInitiatedMicros = time;
        return this;
    }

    public long getTimeToResponseInitiatedMicros() {
        return timeToResponseInitiatedMicros;
    }

    public NetworkRequestMetricBuilder setTimeToResponseCompletedMicros(long time) {
        timeToResponseCompletedMicros = time;
        return this;
    }

    public NetworkRequestMetricBuilder setResponsePayloadBytes(long bytes) {
        responsePayloadBytes = bytes;
        return this;
    }

    public NetworkRequestMetricBuilder setResponseContentType(String contentType) {
        responseContentType = contentType;
        return this;
    }

    public NetworkRequestMetricBuilder setNetworkClientErrorReason() {
        clientError = true;
        return this;
    }

    /** Hands the metric to the transport the first time only. */
    public void build() {
        // This stub's build() returns nothing, while the library's returns the built
        // NetworkRequestMetric.
        if (!reportSent && transportManager != null) {
            reportSent = true;
            transportManager.log(this);
        }
    }
}
