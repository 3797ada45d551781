/*
 * Three panel entries, each tying a position and a title to a factory for a DebugFragment subtype.
 * valueOf finds an entry by position, and init builds a new fragment from that entry's factory
 * every time it is called.
 */
package jp.garlero.garleroService;

import app.pager.DebugFragment;
import app.pager.DualButtonCounterFragment;
import app.pager.DualButtonCounterPanel;
import app.pager.SingleButtonCounterPanel;

public enum ServicePanel {
    GARLERO_SERVICE_018(0, "018", DualButtonCounterFragment::new),
    GARLERO_SERVICE_019(1, "019", DualButtonCounterPanel::new),
    GARLERO_SERVICE_020(2, "020", SingleButtonCounterPanel::new),;

    /**
     * Kept apart from the ordinal; each entry declares it equal to its ordinal.
     */
    private final int position;
    private final String title;

    private final Factory factory;

    ServicePanel(int position, String title, Factory factory) {
        this.position = position;
        this.title = title;
        this.factory = factory;
    }

    /**
     * Looks up the entry by its declared position, not by ordinal. An unknown position falls back
     * to GARLERO_SERVICE_018.
     */
    public static ServicePanel valueOf(int position) {
        for (ServicePanel servicePanel : ServicePanel.values()) {
            if (servicePanel.position == position) {
                return servicePanel;
            }
        }
        // Position 3 or -1, for example, ends up here.
        return GARLERO_SERVICE_018;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public DebugFragment init() {
        return factory.create();
    }

    /**
     * Implemented by the constructor references above, so create returns a new instance.
     */
    public interface Factory {
        DebugFragment create();
    }
}
