/*
 * Uploads a local video file as a multipart request to "movie/upload_sub_movie", with an optional
 * sub-movie id, and reports progress through the given listener. loadInBackground assembles the
 * form fields, hands the file path, an mp4 content type and a fixed file name to
 * ApiClient.postWithFile, then passes any non-empty reply to parseResult. A parsed reply gives the
 * success flag, the result and error codes and, only on success with a non-null "sub_movie"
 * object, the parsed SubContent. Every failure path gives false, -1, -1 and no content.
 */
package app.movie.content;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.text.TextUtils;

import app.loader.BaseLoader;
import app.model2.SubContent;
import app.network.ApiClient;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class UploadSubMovieLoader extends BaseLoader<UploadSubMovieLoader.UploadSubMovieResult> {
    private final String filePath;
    /**
     * Boxed so it can be absent; only a non-null value of zero or more is sent, so null or -1
     * leaves "sub_movie_id" out.
     */
    private final Long subMovieId;
    /**
     * Passed straight through to postWithFile; this loader never calls it itself.
     */
    private final ApiClient.ProgressListener uploadListener;

    public UploadSubMovieLoader(Context context, String filePath, Long subMovieId, ApiClient.ProgressListener uploadListener) {
        super(context);
        this.filePath = filePath;
        this.subMovieId = subMovieId;
        this.uploadListener = uploadListener;
    }

    /**
     * Immutable upload outcome; subContent is null unless the server reported success and included
     * the sub_movie object.
     */
    public static final class UploadSubMovieResult {
        private final boolean succeeded;
        private final int resultCode;
        private final int errorCode;
        private final SubContent subContent;

        public UploadSubMovieResult(boolean succeeded, int resultCode, int errorCode, SubContent subContent) {
            this.succeeded = succeeded;
            this.resultCode = resultCode;
            this.errorCode = errorCode;
            this.subContent = subContent;
        }

        public final int getErrorCode() {
            return this.errorCode;
        }

        public final int getResultCode() {
            return this.resultCode;
        }

        public final SubContent getSubContent() {
            return this.subContent;
        }

        public final boolean getSucceeded() {
            return this.succeeded;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof UploadSubMovieResult) {
                    UploadSubMovieResult that = (UploadSubMovieResult) other;
                    // Intrinsics.areEqual compares subContent null-safely through its equals, so
                    // two results with null content can be equal.
                    if (this.succeeded == that.succeeded && this.resultCode == that.resultCode && this.errorCode == that.errorCode && Intrinsics.areEqual(this.subContent, that.subContent)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int flag = this.succeeded ? 1 : 0;
            // Fields combine in declaration order with factor 31: succeeded true, resultCode 0,
            // errorCode 3 and null content give ((1*31+0)*31+3)*31+0 = 29884.
            int result = (((flag != 0 ? 1 : flag) * 31) + this.resultCode) * 31;
            return ((result + this.errorCode) * 31) + (this.subContent != null ? this.subContent.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Result(succeeded=" + this.succeeded + ", resultCode=" + this.resultCode + ", errorCode=" + this.errorCode + ", subContent=" + this.subContent + ")";
        }
    }

    private final UploadSubMovieResult parseResult(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean succeeded = jsonObject.optBoolean("result", false);
            int resultCode = jsonObject.optInt("result_code", -1);
            // error_code is read even on success, so callers get -1 whenever the key is absent.
            int errorCode = jsonObject.optInt("error_code", -1);
            if (succeeded) {
                // isNull is true both for a missing key and for an explicit JSON null, so
                // getJSONObject runs only when a value exists; a value that is not an object
                // throws, and the catch yields the all-failed result.
                if (!jsonObject.isNull("sub_movie")) {
                    JSONObject subContentJsonObj = jsonObject.getJSONObject("sub_movie");
                    SubContent subContent = SubContent.Companion.parse(subContentJsonObj);
                    return new UploadSubMovieResult(succeeded, resultCode, errorCode, subContent);
                }
            }
            // A success reply without "sub_movie" still reports succeeded true, only with null
            // content.
            return new UploadSubMovieResult(succeeded, resultCode, errorCode, null);
        } catch (Exception e) {
            Logger.logException(e);
            return new UploadSubMovieResult(false, -1, -1, null);
        }
    }

    @Override
    public UploadSubMovieResult loadInBackground() {
        try {
            List<NameValuePair> params = new ArrayList<>();
            if (this.subMovieId != null && this.subMovieId >= 0) {
                params.add(new BasicNameValuePair("sub_movie_id", String.valueOf(this.subMovieId)));
            }
            // The server receives the file under the fixed name "video.mp4" with type video/mp4,
            // whatever the local file is called.
            String response = ApiClient.postWithFile(
                "movie/upload_sub_movie",
                params,
                this.filePath,
                ContentType.create("video/mp4"),
                "video.mp4",
                getContext(),
                this.uploadListener
            );
            // A null or empty reply gives the failed result without parsing.
            if (!TextUtils.isEmpty(response)) {
                UploadSubMovieResult result = parseResult(response);
                return result;
            } else {
                UploadSubMovieResult result = new UploadSubMovieResult(false, -1, -1, null);
                return result;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return new UploadSubMovieResult(false, -1, -1, null);
    }
}
