package app.metrics;

/**
 * Why a request failed, as a RequestRecord holds it.
 */
public class ErrorInfo {
}
