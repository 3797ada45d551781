// Stand-in for Firebase Performance (firebase-perf, not served): the device gauge (CPU/memory)
// collector. No gauges are sampled here.
package com.google.firebase.perf.session.gauges;

public class GaugeManager {
    private static final GaugeManager instance = new GaugeManager();

    private GaugeManager() {
    }

    public static GaugeManager getInstance() {
        return instance;
    }
}
