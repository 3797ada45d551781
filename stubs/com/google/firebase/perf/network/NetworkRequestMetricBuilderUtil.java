// Stand-in for Firebase Performance (firebase-perf, not served): helpers that read an Apache
// HTTP response's headers into a network metric and close a metric after an error.
package com.google.firebase.perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;

public final class NetworkRequestMetricBuilderUtil {
    private NetworkRequestMetricBuilderUtil() {
    }

    /** The content-length header as a number, or null when it is absent or not a number. */
    public static Long getApacheHttpMessageContentLength(HttpMessage message) {
        Header header = message.getFirstHeader("content-length");
        if (header == null) {
            return null;
        }
        try {
            return Long.parseLong(header.getValue());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The content-type header, or null when it is absent. */
    public static String getApacheHttpResponseContentType(HttpResponse response) {
        Header header = response.getFirstHeader("content-type");
        return header != null ? header.getValue() : null;
    }

    /** Marks a request that ended without a response code as a client error, then builds it. */
    public static void logError(NetworkRequestMetricBuilder builder) {
        if (!builder.hasHttpResponseCode()) {
            builder.setNetworkClientErrorReason();
        }
        builder.build();
    }
}
