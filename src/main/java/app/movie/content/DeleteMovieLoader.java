/*
 * Sends a delete request for one movie id to the "movie/delete_movie" endpoint on the loader's
 * background thread and turns the reply into a success flag plus a result code. loadInBackground
 * builds the single form parameter, posts it through ApiClient and passes any non-empty reply to
 * parseResult. An empty reply, a post that throws and JSON that cannot be parsed all end as the
 * same failed result (false with code -1), so callers see one shape for every failure.
 */
package app.movie.content;

import android.content.Context;
import android.text.TextUtils;

import app.loader.BaseLoader;
import app.network.ApiClient;
import app.util2.Logger;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

public final class DeleteMovieLoader extends BaseLoader<DeleteMovieLoader.DeleteMovieResult> {

    /**
     * Sent as the decimal string value of "movie_id"; no range check is made, so a negative id is
     * posted as it stands.
     */
    private final long movieId;

    public DeleteMovieLoader(Context context, long movieId) {
        super(context);
        this.movieId = movieId;
    }

    /**
     * Immutable outcome holder; equality and hash use both fields, so results from separate
     * requests compare equal when both fields match.
     */
    public static final class DeleteMovieResult {
        private final boolean succeeded;
        private final int resultCode;

        public DeleteMovieResult(boolean succeeded, int resultCode) {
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
                if (other instanceof DeleteMovieResult) {
                    DeleteMovieResult that = (DeleteMovieResult) other;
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
            // The hash is 31 when succeeded, else 0, plus resultCode: true with code 5 gives 36,
            // false with code 5 gives 5.
            int flag = this.succeeded ? 1 : 0;
            return (flag != 0 ? 1 : flag) * 31 + this.resultCode;
        }

        @Override
        public String toString() {
            return "Result(succeeded=" + this.succeeded + ", resultCode=" + this.resultCode + ")";
        }
    }

    private final DeleteMovieResult parseResult(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Missing keys fall back to false and -1 rather than throwing, so a reply without
            // "result" reads as a failure.
            boolean succeeded = jsonObject.optBoolean("result", false);
            int resultCode = jsonObject.optInt("result_code", -1);
            return new DeleteMovieResult(succeeded, resultCode);
        } catch (Exception e) {
            Logger.logException(e);
            return new DeleteMovieResult(false, -1);
        }
    }

    @Override
    public DeleteMovieResult loadInBackground() {
        try {
            List<NameValuePair> params = CollectionsKt.arrayListOf(
                new BasicNameValuePair("movie_id", String.valueOf(this.movieId))
            );
            String response = ApiClient.post("movie/delete_movie", params, getContext());
            // TextUtils.isEmpty treats null and "" alike, so a null reply also skips parsing.
            if (!TextUtils.isEmpty(response)) {
                DeleteMovieResult result = parseResult(response);
                return result;
            } else {
                DeleteMovieResult result = new DeleteMovieResult(false, -1);
                return result;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return new DeleteMovieResult(false, -1);
    }
}
