/*
 * Posts a report about one piece of user content to "report/user_content" and returns the server's
 * success flag and result code. The content type picks the name of the id parameter; only movies
 * and images have one, and for any other type loadInBackground returns null without sending
 * anything. The report type's value is always sent, while the message and block flag are added
 * only when present. A post that throws, an empty reply or unparseable JSON becomes a failed
 * result of false with code -1.
 */
package app.movie.content;

import android.content.Context;
import android.text.TextUtils;

import app.loader.BaseLoader;
import app.model2.SubContent.ContentType;
import app.network.ApiClient;
import app.util2.Logger;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.report.ReportType;
import kotlin.collections.CollectionsKt;

public final class ReportUserContentLoader extends BaseLoader<ReportUserContentLoader.ReportResult> {
    private final long contentId;
    private final ContentType subContentType;
    private final ReportType reportType;
    /**
     * Sent as "report_message" only when it is neither null nor empty.
     */
    private final String reportMessage;
    /**
     * Three states: null leaves "block_partner" out entirely, true sends "1" and false sends "0".
     */
    private final Boolean blockPartner;

    public ReportUserContentLoader(
        Context context,
        long contentId,
        ContentType subContentType,
        ReportType reportType,
        String reportMessage,
        Boolean blockPartner
    ) {
        super(context);
        this.contentId = contentId;
        this.subContentType = subContentType;
        this.reportType = reportType;
        this.reportMessage = reportMessage;
        this.blockPartner = blockPartner;
    }

    /**
     * Immutable pair of success flag and result code; two results are equal when both fields
     * match.
     */
    public static final class ReportResult {
        private final boolean succeeded;
        private final int resultCode;

        public ReportResult(boolean succeeded, int resultCode) {
            this.succeeded = succeeded;
            this.resultCode = resultCode;
        }

        public final int getResultCode() {
            return this.resultCode;
        }

        public final boolean getSucceeded() {
            return this.succeeded;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ReportResult) {
                    ReportResult that = (ReportResult) other;
                    if (this.succeeded == that.succeeded && this.resultCode == that.resultCode) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // The hash is 31 when succeeded, else 0, plus resultCode, so true with code 2 gives
            // 33.
            int flag = this.succeeded ? 1 : 0;
            return (flag != 0 ? 1 : flag) * 31 + this.resultCode;
        }

        @Override
        public String toString() {
            return "Result(succeeded=" + this.succeeded + ", resultCode=" + this.resultCode + ")";
        }
    }

    private final ReportResult parseResult(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean succeeded = jsonObject.optBoolean("result", false);
            int resultCode = jsonObject.optInt("result_code", -1);
            return new ReportResult(succeeded, resultCode);
        } catch (Exception e) {
            Logger.logException(e);
            return new ReportResult(false, -1);
        }
    }

    @Override
    public ReportResult loadInBackground() {
        try {
            String contentIdName = null;
            // A null subContentType throws at this switch, and the catch below turns that into the
            // failed result rather than null.
            switch (this.subContentType) {
                case MOVIE:
                    contentIdName = "movie_id";
                    break;

                case IMAGE:
                    contentIdName = "image_id";
                    break;

                default:
                    break;
            }
            if (contentIdName != null) {
                // The id pair comes first and the report type second; the list must be mutable so
                // the optional fields below can be appended.
                List<NameValuePair> params = CollectionsKt.arrayListOf(
                    new BasicNameValuePair(contentIdName, String.valueOf(this.contentId)),
                    new BasicNameValuePair("report_type", String.valueOf(this.reportType.getValue()))
                );
                // TextUtils.isEmpty treats null and "" alike, so both skip the message field.
                if (!TextUtils.isEmpty(this.reportMessage)) {
                    params.add(new BasicNameValuePair("report_message", this.reportMessage));
                }
                if (this.blockPartner != null) {
                    // Unboxing is safe here only because of the null check above.
                    params.add(new BasicNameValuePair("block_partner", this.blockPartner ? "1" : "0"));
                }
                // If the post throws, the catch yields false with -1, the same result as an empty
                // reply below.
                String response = ApiClient.post("report/user_content", params, getContext());
                if (!TextUtils.isEmpty(response)) {
                    ReportResult result = parseResult(response);
                    return result;
                }
                ReportResult result = new ReportResult(false, -1);
                return result;
            }
            // Other content types have no id parameter to report with
            return null;
        } catch (Exception e) {
            Logger.logException(e);
        }
        return new ReportResult(false, -1);
    }
}
