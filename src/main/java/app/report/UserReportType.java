/*
 * Report reasons, each pairing a numeric code from getValue with a display title from getTitle.
 * Codes start at 1 and jump to 99, so they never equal ordinal() and cannot serve as an index.
 */
package app.report;

/** Reason for reporting a user or a board message, sent as "type". */
public enum UserReportType implements ReportReason {
    HARASSMENT(1, "迷惑行為"),
    INAPPROPRIATE_CONTENT(2, "不適切な内容"),
    SOLICITATION(3, "宣伝・勧誘"),
    UNDERAGE(4, "18歳未満"),
    OTHERS(99, "その他");

    private final int value;
    private final String title;

    UserReportType(int value, String title) {
        this.value = value;
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
