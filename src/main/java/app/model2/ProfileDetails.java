/*
 * Parses a profile's six choice fields from JSON into boxed integers and integer lists, and turns
 * them into enum values on demand. The SerializedName keys match the keys fromJson reads by hand,
 * so both ways of filling the object use the same names. A single choice stays null when its key
 * is absent. A list stays null when absent or empty. The getters work only from the stored ids and
 * build a new list on each call, so edits to a returned list never reach the stored ids.
 */
package app.model2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.gender.CharmPointType;
import app.model.gender.JobType;
import app.model.gender.PersonalityType;
import app.model.gender.StyleType;
import app.model.gender.UseTimeType;
import app.model.gender.UserAttributeType;

import com.google.gson.annotations.SerializedName;

/**
 * Profile choices held as raw integer ids; the typed getters map them to enums and drop ids the
 * enums do not know.
 */
public class ProfileDetails implements Serializable{
    // 利用シーン
    @SerializedName("use_time")
    public Integer useTime;

    // 性格
    @SerializedName("personalities")
    public List<Integer> personalities;

    // 職業
    @SerializedName("job")
    public Integer job;

    // ウリポ
    @SerializedName("appeal_points")
    public List<Integer> appealPoints;

    // ファッション
    @SerializedName("style")
    public Integer style;

    // 魅力ポイント
    @SerializedName("charm_points")
    public List<Integer> charmPoints;

    /**
     * Returns null instead of throwing when any present field has the wrong type, e.g. "job":"x",
     * so callers must null-check the result.
     */
    public static ProfileDetails fromJson(JSONObject jsonObject){
        try {
            ProfileDetails userProfile = new ProfileDetails();
            // isNull is true for both a missing key and JSON null, so either case leaves the field
            // null.
            if(!jsonObject.isNull("use_time")){
                userProfile.useTime = jsonObject.getInt("use_time");
            }

            if(!jsonObject.isNull("personalities")){
                // A value that is present but is not an array, such as "personalities":5, throws
                // here, and fromJson then returns null.
                JSONArray jsonArray = jsonObject.getJSONArray("personalities");
                // An empty array leaves the list null rather than empty; the getters treat null
                // and empty alike.
                if(jsonArray.length() > 0){
                    userProfile.personalities = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // One non-integer element aborts the whole parse through the catch below,
                        // not just this list.
                        userProfile.personalities.add(jsonArray.getInt(i));
                    }
                }

            }

            if(!jsonObject.isNull("job")){
                userProfile.job = jsonObject.getInt("job");
            }

            // Follows the same rules as personalities: an empty array leaves the field null, and
            // one bad element fails the whole parse.
            if(!jsonObject.isNull("appeal_points")){
                JSONArray jsonArray = jsonObject.getJSONArray("appeal_points");
                if(jsonArray.length() > 0){
                    userProfile.appealPoints = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        userProfile.appealPoints.add(jsonArray.getInt(i));
                    }
                }

            }
            if(!jsonObject.isNull("style")){
                userProfile.style = jsonObject.getInt("style");
            }
            if(!jsonObject.isNull("charm_points")){
                JSONArray jsonArray = jsonObject.getJSONArray("charm_points");
                if(jsonArray.length() > 0){
                    userProfile.charmPoints = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        userProfile.charmPoints.add(jsonArray.getInt(i));
                    }
                }

            }
            // Reached only when every present field parsed. An object with none of the keys gives
            // a ProfileDetails whose fields are all null.
            return userProfile;
        } catch (Exception e){
            // Every failure is swallowed here, including the NullPointerException from a null
            // jsonObject, so a null argument also gives null.
            return null;
        }
    }

    /**
     * Never returns null; ids for which valueOf gives null are skipped, so the result may be
     * shorter than the stored list.
     */
    public List<CharmPointType> getCharmPoints() {
        List<CharmPointType> charmPoints = new ArrayList<>();
        if(this.charmPoints != null && !this.charmPoints.isEmpty()){
            for(int id: this.charmPoints){
                // For example, stored ids [3, 7] where valueOf knows only 3 give a one-element
                // list, in the stored order.
                CharmPointType charmPoint = CharmPointType.valueOf(id);
                if(charmPoint != null){
                    charmPoints.add(charmPoint);
                }
            }
        }
        return charmPoints;
    }


    /**
     * Returns null when no job is stored; the result of valueOf is passed through unchecked.
     */
    public JobType getJob() {
        if(job == null){
            return null;
        }
        return JobType.valueOf(job);
    }

    /**
     * Same skip-unknown rule as getCharmPoints: an empty list, never null.
     */
    public List<PersonalityType> getPersonalities() {
        List<PersonalityType> personalityTypes = new ArrayList<>();
        if(this.personalities != null && !this.personalities.isEmpty()){
            for(int id: this.personalities){
                PersonalityType personality = PersonalityType.valueOf(id);
                if(personality != null){
                    personalityTypes.add(personality);
                }
            }
        }
        return personalityTypes;
    }

    /**
     * Null when no style is stored. Otherwise it returns whatever StyleType.valueOf gives for the
     * id, without a check.
     */
    public StyleType getStyle() {
        if(this.style == null){
            return null;
        }
        return StyleType.valueOf(this.style);
    }

    /**
     * Follows the same rule as getStyle, for the use-time id.
     */
    public UseTimeType getUseTime() {
        if(this.useTime == null){
            return null;
        }
        return UseTimeType.valueOf(this.useTime);
    }

    /**
     * Appeal points map to UserAttributeType, not to a type of their own.
     */
    public List<UserAttributeType> getAppealPoints() {
        // Keeps the stored id order, with unknown ids removed.
        List<UserAttributeType> attributeTypes = new ArrayList<>();
        if(this.appealPoints != null && !this.appealPoints.isEmpty()){
            for(int id: this.appealPoints){
                UserAttributeType appealPoint = UserAttributeType.valueOf(id);
                if(appealPoint != null){
                    attributeTypes.add(appealPoint);
                }
            }
        }
        return attributeTypes;
    }

}
