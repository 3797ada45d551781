// Stand-in for Firebase Performance (firebase-perf, not served): holds the performance settings
// in memory (whether collection is on; null until someone sets it).
package com.google.firebase.perf.config;

public class ConfigResolver {
    private static final ConfigResolver instance = new ConfigResolver();

    private Boolean performanceCollectionEnabled;

    private ConfigResolver() {
    }

    public static ConfigResolver getInstance() {
        return instance;
    }

    public synchronized void setIsPerformanceCollectionEnabled(Boolean enabled) {
        // Kept in memory, not persisted.
        performanceCollectionEnabled = enabled;
    }
}
