/*
 * Three tabs, each with a position, the title GarleroService083 shows on its tab, and a factory
 * for a LoggingFragment subtype. GarleroService083 also uses values().length as the page count it
 * checks on destroy.
 */
package jp.garlero.garleroService;

import app.pager.DualButtonCounterPage;
import app.pager.LoggingFragment;
import app.pager.SingleButtonCounterPage;
import app.pager.TimerFragment;

public enum ServiceTab {
    GARLERO_SERVICE_078(0, "078", TimerFragment::new),
    GARLERO_SERVICE_079(1, "079", DualButtonCounterPage::new),
    GARLERO_SERVICE_080(2, "080", SingleButtonCounterPage::new),;

    private final int position;
    private final String title;

    private final Factory factory;

    ServiceTab(int position, String title, Factory factory) {
        this.position = position;
        this.title = title;
        this.factory = factory;
    }

    /**
     * Matches on the position field. An unknown position returns GARLERO_SERVICE_078.
     */
    public static ServiceTab valueOf(int position) {
        for (ServiceTab tab : ServiceTab.values()) {
            if (tab.position == position) {
                return tab;
            }
        }
        // Any position outside 0 to 2 lands here, so a tab is always returned.
        return GARLERO_SERVICE_078;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns a new fragment each time, built by the entry's constructor reference.
     */
    public LoggingFragment init() {
        return factory.create();
    }

    public interface Factory {
        LoggingFragment create();
    }
}
