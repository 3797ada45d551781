/*
 * Three fixed sections, each carrying a position, a title and a factory for a LoggingFragment2
 * subtype. valueOf turns a position into a section, and init calls that section's factory, so each
 * call yields a new fragment instance.
 */
package jp.garlero.garleroService;

import app.pager.CounterFragment;
import app.pager.CounterFragment2;
import app.pager.LoggingFragment2;
import app.pager.SingleButtonFragment;

public enum ServiceSection {
    GARLERO_SERVICE_048(0, "048", CounterFragment::new),
    GARLERO_SERVICE_049(1, "049", CounterFragment2::new),
    GARLERO_SERVICE_050(2, "050", SingleButtonFragment::new),;

    /**
     * Separate from the ordinal, though for each entry here the two match.
     */
    private final int position;
    private final String title;

    private final ServiceSection.Factory factory;

    ServiceSection(int position, String title, ServiceSection.Factory factory) {
        this.position = position;
        this.title = title;
        this.factory = factory;
    }

    /**
     * Searches by the declared position field. An unmatched position returns GARLERO_SERVICE_048.
     */
    public static ServiceSection valueOf(int position) {
        for (ServiceSection servicePanel : ServiceSection.values()) {
            if (servicePanel.position == position) {
                return servicePanel;
            }
        }
        // Reached for any position other than 0, 1 or 2, for example -1.
        return GARLERO_SERVICE_048;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public LoggingFragment2 init() {
        return factory.create();
    }

    public interface Factory {
        LoggingFragment2 create();
    }
}
