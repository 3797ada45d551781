/*
 * Claims the reward for one tutorial. The constructor fixes the tutorial id, loadInBackground
 * posts it as id to the reward endpoint, and parseResponse copies result, result_code and
 * point_num into the result. Each field falls back to a default, so callers should read success
 * and resultCode together.
 */
package app.loader;

import android.content.Context;

import java.security.InvalidParameterException;

import kotlin.collections.MapsKt;
import app.network.ApiClient;
import kotlin.TuplesKt;
import app.util2.Logger;
import org.json.JSONObject;

/**
 * リワードの配布処理を行うためのローダークラス。
 *
 */
public final class TutorialRewardLoader extends BaseLoader<TutorialRewardLoader.TutorialRewardResult> {
    /**
     * リワードの配布結果を保持するクラス。
     *
     * @property success API通信の成否
     * @property resultCode リワードの配布結果を表す番号
     * @property pointNum ポイント数
     */
    public final static class TutorialRewardResult {
        private final boolean success;
        private final int resultCode;
        private final int pointNum;

        public TutorialRewardResult(boolean success, int resultCode, int pointNum) {
            this.success = success;
            this.resultCode = resultCode;
            this.pointNum = pointNum;
        }

        public final boolean getSuccess() {
            return this.success;
        }

        public final int getResultCode() {
            return this.resultCode;
        }

        public final int getPointNum() {
            return this.pointNum;
        }
    }

    /** リワードを受け取るチュートリアルのID */
    private final long tutorialId;

    public TutorialRewardLoader(Context context, long tutorialId) {
        super(context);
        this.tutorialId = tutorialId;
    }

    /**
     * リワードの配布結果をパースする。
     *
     * @param json [ApiClient]経由のレスポンスデータ
     * @return パースした結果
     */
    private final TutorialRewardResult parseResponse(String json) {
        try {
            JSONObject responseObj = new JSONObject(json);
            boolean success = responseObj.optBoolean("result", false);
            // Absent values default to -1; for example, a reply holding only result true gives
            // success true, resultCode -1 and pointNum -1.
            int resultCode = responseObj.optInt("result_code", -1);
            int pointNum = responseObj.optInt("point_num", -1);

            return new TutorialRewardResult(success, resultCode, pointNum);
        } catch (Exception e) {
            Logger.logException(e);
            // Failure paths report resultCode 0, not the -1 used for a missing result_code in a
            // readable reply.
            return new TutorialRewardResult(false, 0, -1);
        }
    }

    @Override
    public TutorialRewardResult loadInBackground() {
        try {
            // Zero and negative ids are rejected before any request; for example, id 0 throws here
            // and the catch returns success false, code 0 and points -1.
            if (this.tutorialId <= 0L) {
                throw new InvalidParameterException("tutorialId is not natural number.");
            } else {
                // The id is sent as its decimal string, so 42 becomes "42".
                String json = ApiClient.postMap("tutorial/get_tutorial_reward", MapsKt.mapOf(TuplesKt.to("id", String.valueOf(this.tutorialId))));
                boolean isEmpty;
                if (json != null && json.length() != 0) {
                    isEmpty = false;
                } else {
                    isEmpty = true;
                }

                return !isEmpty ? this.parseResponse(json) : new TutorialRewardResult(false, 0, -1);
            }
        } catch (Exception e) {
            Logger.logException(e);
            return new TutorialRewardResult(false, 0, -1);
        }
    }
}
