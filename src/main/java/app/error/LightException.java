/*
 * Abstract checked-exception base that captures no stack trace, with a shared empty trace array
 * and a flag for surefire test runs.
 */
package app.error;

public abstract class LightException extends Exception {

    protected static final StackTraceElement[] emptyStackTrace;
    protected static final boolean surefireRunning;

    static {
        emptyStackTrace = new StackTraceElement[0];
        surefireRunning = System.getProperty("surefire.test.class.path") != null;
    }

    LightException() {

        super();

    }

    // No stack trace is captured.
    @Override
    public final synchronized Throwable fillInStackTrace() {

        // Returning null without calling super skips the trace capture that normally happens when
        // an exception is constructed.
        return null;

    }

}
