package app.metrics;

/**
 * What was sent, as a RequestRecord holds it.
 */
public class RequestInfo {
}
