package app.report;

/** Holds the placeholder shown first in the reason spinner; it is never sent. */
public final class ReportReasons {
    /**
     * An anonymous ReportReason that overrides only getTitle and carries no value.
     */
    public static final ReportReason EMPTY = new ReportReason() {
        @Override
        public String getTitle() {
            return "選択してください";
        }
    };

    private ReportReasons() {
    }
}
