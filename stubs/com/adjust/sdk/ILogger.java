// Stand-in for the Adjust SDK's logger (com.adjust.sdk, not served): the two levels app.schedule logs at.
package com.adjust.sdk;

/**
 * The library's logger interface has more levels.
 */
public interface ILogger {
    void warn(String message, Object... parameters);

    void error(String message, Object... parameters);
}
