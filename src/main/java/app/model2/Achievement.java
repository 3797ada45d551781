/*
 * Models a user achievement with a goal, progress, display texts and a reward count. It is built
 * either by Gson through the @SerializedName keys or by AchievementFactory.parse from an org.json
 * object. The parser is reached through the static Companion instance: it reads required and
 * optional keys, derives the achieved flag from progress against the goal, and asks TutorialType
 * whether the entry should be kept. Any parse failure is logged and gives null, so callers must
 * handle a missing achievement. Only achieved and rewarded can change after construction.
 */
package app.model2;

import app.util2.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.annotations.SerializedName;

public final class Achievement {
    /**
     * Shared factory instance. The factory's constructor is private, so parsing goes through this
     * field.
     */
    public static final AchievementFactory Companion = new AchievementFactory();

    @SerializedName("id")
    private final long id;

    @SerializedName("type")
    private final long type;

    @SerializedName("goal_num")
    private final int goalNum;

    @SerializedName("progress")
    private final int progress;

    @SerializedName("title")
    private final String title;

    @SerializedName("sub_title")
    private final String subTitle;

    @SerializedName("detail")
    private final String detail;

    @SerializedName("reward_dialog_title")
    private final String rewardDialogTitle;

    @SerializedName("reward_dialog_text")
    private final String rewardDialogText;

    @SerializedName("reward_num")
    private final int rewardNum;

    @SerializedName("achieved")
    private boolean achieved;

    @SerializedName("rewarded")
    private boolean rewarded;

    /**
     * Achievement types that get special handling during parsing. Each constant carries the
     * numeric id that the JSON "type" value is matched against.
     */
    public enum TutorialType {
        VERIFIED_AGE(7L);

        public static final TutorialTypeCompanion Companion = new TutorialTypeCompanion();

        private final long tutorialTypeId;

        public static final class TutorialTypeCompanion {
            private TutorialTypeCompanion() {
            }

            /**
             * Linear scan over all constants. It returns null when no constant has the given id,
             * and parse treats that as an ordinary achievement.
             */
            public final TutorialType fromId(long id) {
                for (TutorialType tutorialType : TutorialType.values()) {
                    if (tutorialType.getTutorialTypeId() == id) {
                        return tutorialType;
                    }
                }
                return null;
            }
        }

        TutorialType(long tutorialTypeId) {
            this.tutorialTypeId = tutorialTypeId;
        }

        public final long getTutorialTypeId() {
            return this.tutorialTypeId;
        }

        /**
         * Returns true for every constant, so parse keeps entries whose type matches one.
         */
        public final boolean isFeatureEnabled() {
            return true;
        }
    }

    public static final class AchievementFactory {
        private AchievementFactory() {
        }

        /**
         * id, type, goal_num and reward_num are read with throwing getters. A missing or
         * non-numeric value aborts the whole parse into the catch below and yields null.
         */
        public final Achievement parse(JSONObject jsonObj) {
            String title;
            String subTitle;
            String detail;
            String rewardDialogTitle;
            String rewardDialogText;
            boolean rewarded;
            try {
                long id = jsonObj.getLong("id");
                long type = jsonObj.getLong("type");
                int goalNum = jsonObj.getInt("goal_num");
                // Absent progress counts as 0, so an entry with goal_num 0 still comes out
                // achieved.
                int progress = jsonObj.optInt("progress", 0);
                // isNull is true both for a missing key and for JSON null, so either case gives an
                // empty string rather than null. The same holds for the four texts below.
                if (!jsonObj.isNull("title")) {
                    title = jsonObj.optString("title", "");
                } else {
                    title = "";
                }
                if (!jsonObj.isNull("sub_title")) {
                    subTitle = jsonObj.optString("sub_title", "");
                } else {
                    subTitle = "";
                }
                if (!jsonObj.isNull("detail")) {
                    detail = jsonObj.optString("detail", "");
                } else {
                    detail = "";
                }
                if (!jsonObj.isNull("reward_dialog_title")) {
                    rewardDialogTitle = jsonObj.optString("reward_dialog_title", "");
                } else {
                    rewardDialogTitle = "";
                }
                if (!jsonObj.isNull("reward_dialog_text")) {
                    rewardDialogText = jsonObj.optString("reward_dialog_text", "");
                } else {
                    rewardDialogText = "";
                }
                int rewardType = jsonObj.optInt("reward_type", 0);
                int rewardNum = jsonObj.getInt("reward_num");
                // getBoolean accepts JSON booleans and the strings true/false; anything else falls
                // to the numeric branch, where 1 gives true and 0 gives false. A missing key makes
                // getInt throw as well, so rewarded is effectively required.
                try {
                    rewarded = jsonObj.getBoolean("rewarded");
                } catch (JSONException e) {
                    // The flag may also arrive as a number
                    if (jsonObj.getInt("rewarded") > 0) {
                        rewarded = true;
                    } else {
                        rewarded = false;
                    }
                }
                // achieved is derived here rather than read from JSON: progress 5 with goal 5
                // gives true, and progress 4 with goal 5 gives false.
                boolean achieved = progress >= goalNum ? true : false;
                TutorialType tutorialType = TutorialType.Companion.fromId(type);
                // Entries with an unrecognised type are always kept. A recognised type is kept
                // only while isFeatureEnabled returns true; otherwise the entry is dropped as
                // null.
                if (tutorialType == null || tutorialType.isFeatureEnabled()) {
                    return new Achievement(id, type, goalNum, progress, title, subTitle, detail, rewardDialogTitle, rewardDialogText, rewardType, rewardNum, achieved, rewarded);
                }
                return null;
            } catch (Exception e) {
                Logger.logException(e);
                return null;
            }
        }
    }

    public Achievement(long id, long type, int goalNum, int progress, String title, String subTitle, String body, String rewardedTitle, String rewardedBody, int rewardType, int rewardNum, boolean achieved, boolean rewarded) {
        this.id = id;
        this.type = type;
        this.goalNum = goalNum;
        this.progress = progress;
        this.title = title;
        this.subTitle = subTitle;
        this.detail = body;
        this.rewardDialogTitle = rewardedTitle;
        this.rewardDialogText = rewardedBody;
        this.rewardNum = rewardNum;
        this.achieved = achieved;
        this.rewarded = rewarded;
    }

    public final int getRewardNum() {
        return this.rewardNum;
    }

    public final String getDetail() {
        return this.detail;
    }

    public final int getGoalNum() {
        return this.goalNum;
    }

    public final long getId() {
        return this.id;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final String getRewardDialogText() {
        return this.rewardDialogText;
    }

    public final String getRewardDialogTitle() {
        return this.rewardDialogTitle;
    }

    public final String getSubTitle() {
        return this.subTitle;
    }

    public final String getTitle() {
        return this.title;
    }

    public final long getType() {
        return this.type;
    }

    public final boolean isAchieved() {
        return this.achieved;
    }

    public final boolean isRewarded() {
        return this.rewarded;
    }

    /**
     * achieved and rewarded are the only fields that can change after construction.
     */
    public final void setAchieved(boolean achieved) {
        this.achieved = achieved;
    }

    public final void setRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }
}
