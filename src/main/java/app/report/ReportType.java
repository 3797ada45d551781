package app.report;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/** Reason for reporting a user's sub content (image or movie); the value is sent as report_type. */
public enum ReportType implements ReportReason {
    /**
     * The numbers are what the server receives as report_type. OTHERS is 99, not 4, so keep the
     * values fixed when reasons are added or reordered.
     */
    OBSCENE(1, R.string.sub_content_report_type_obscene),
    VIOLENT(2, R.string.sub_content_report_type_violent),
    NOT_OWN_CONTENT(3, R.string.sub_content_report_type_not_own_content),
    OTHERS(99, R.string.sub_content_report_type_others);

    private final int value;
    private final int titleRes;

    ReportType(int value, int titleRes) {
        this.value = value;
        this.titleRes = titleRes;
    }

    public final int getValue() {
        return value;
    }

    @Override
    public String getTitle() {
        // Looked up from resources on every call rather than stored in the constant.
        return CustomApplication.appContext.getString(titleRes);
    }
}
