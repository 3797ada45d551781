package app.report;

/** A choice of the report dialog's reason spinner. */
public interface ReportReason {
    /**
     * The text shown for this choice in the spinner.
     */
    String getTitle();
}
