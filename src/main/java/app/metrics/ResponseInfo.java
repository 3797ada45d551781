package app.metrics;

/**
 * What came back, as a RequestRecord holds it.
 */
public class ResponseInfo {
}
