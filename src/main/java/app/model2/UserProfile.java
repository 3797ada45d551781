/*
 * Holds a user's public profile, mapped either by Gson through the @SerializedName keys or by
 * fromJson from an org.json object. fromJson requires id, username, birthday and gender_type and
 * fills the optional fields only when they are present. It resolves the prefecture through the
 * session's prefecture list and parses attached images and movies with SubContent.Companion.parse.
 * Any exception during parsing discards the whole profile as null, without logging. The helper
 * methods derive age, gender, content counts and leave status from the parsed fields.
 */
package app.model2;

import app.model.gender.Gender;
import app.model.gender.UserStatus;
import app.util.PrefectureFinder;
import app.util.SessionStore;
import app.util2.DateUtils;
import app.util2.UrlUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.annotations.SerializedName;

public class UserProfile implements Serializable {
    @SerializedName("id")
    public Long id;

    @SerializedName("username")
    public String username;

    @SerializedName("birthday")
    public Date birthday;

    @SerializedName("gender_type")
    public Integer genderType;

    @SerializedName("point_num")
    public Integer pointNum;

    @SerializedName("coin_num")
    public Integer coinNum;

    @SerializedName("image_id")
    public Long imageId;

    /**
     * The size keys 400, 120 and 60 are the same keys that fromJson reads inside image_url_list.
     */
    @SerializedName("400")
    public String image400Url;

    @SerializedName("120")
    public String image120Url;

    @SerializedName("60")
    public String image60Url;

    @SerializedName("prefecture_id")
    public Long prefectureId;

    @SerializedName("pr")
    public String pr;

    @SerializedName("status")
    public Integer status;

    @SerializedName("Prefecture")
    public Country prefecture;

    @SerializedName("call_phone_permit")
    public Boolean callPhonePermit;

    @SerializedName("video_call_permit")
    public Boolean videoCallPermit;

    @SerializedName("standby_call_phone")
    public Boolean standbyCallPhone;

    @SerializedName("last_login")
    public Date lastLogin;

    @SerializedName("created")
    public Date created;

    @SerializedName("Profile")
    public ProfileDetails profile;

    @SerializedName("greeting_message")
    public GreetingMailStatus greetingMessage;

    /**
     * Starts empty, so countContentsOfType can iterate without a null check on a profile built by
     * the constructor.
     */
    @SerializedName("sub_content_list")
    public List<SubContent> subContentList = new ArrayList<>();

    /**
     * transient keeps this list out of Java serialization and out of Gson's default mapping. After
     * fromJson, null means the key was absent, while an empty list means it was present but empty.
     */
    @SerializedName("favorite_ids")
    public transient List<Long> favoriteIds = null;

    public static UserProfile fromJson(JSONObject json) {
        try {
            UserProfile up = new UserProfile();
            up.id = json.getLong("id");
            up.username = json.getString("username");
            // birthday is required: a missing key makes getString throw, and the profile becomes
            // null.
            up.birthday = DateUtils.parseTokyoDate(json.getString("birthday"));

            if (!json.isNull("last_login")) {
                up.lastLogin = DateUtils.parseTokyoDateTime(json.getString("last_login"));
            }
            if (!json.isNull("created")) {
                up.created = DateUtils.parseTokyoDateTime(json.getString("created"));
            }

            up.genderType = json.getInt("gender_type");
            if (!json.isNull("point_num")) {
                up.pointNum = json.getInt("point_num");
            }

            if (!json.isNull("coin_num")) {
                up.coinNum = json.getInt("coin_num");
            }

            if (!json.isNull("image_id")) {
                up.imageId = json.getLong("image_id");
            }

            if (!json.isNull("image_url_list")) {
                JSONObject urls = json.getJSONObject("image_url_list");
                if (!urls.isNull("400")) {
                    // Each size is resolved against UrlUtil.baseUrl. Absent sizes stay null, and
                    // hasImage120Url reports that for the 120 size.
                    up.image400Url = UrlUtil.toAbsoluteUrl(urls.getString("400"), UrlUtil.baseUrl);
                }
                if (!urls.isNull("120")) {
                    up.image120Url = UrlUtil.toAbsoluteUrl(urls.getString("120"), UrlUtil.baseUrl);
                }
                if (!urls.isNull("60")) {
                    up.image60Url = UrlUtil.toAbsoluteUrl(urls.getString("60"), UrlUtil.baseUrl);
                }
            }

            if (!json.isNull("country_id")) {
                json.getLong("country_id");
            }

            if (!json.isNull("prefecture_id")) {
                up.prefectureId = json.getLong("prefecture_id");

                // The prefecture comes from the list SessionStore holds at parse time.
                // prefectureId is kept whatever the lookup returns.
                up.prefecture = PrefectureFinder.findItemById(SessionStore.getPrefectures(), up.prefectureId);
            }

            // An absent or null "Profile" gives an empty ProfileDetails rather than leaving the
            // field unset.
            up.profile = !json.isNull("Profile") ? ProfileDetails.fromJson(json.getJSONObject("Profile")) : new ProfileDetails();
            if (!json.isNull("pr")) {
                up.pr = json.getString("pr");
            }

            if (!json.isNull("status")) {
                up.status = json.getInt("status");
            }

            if (!json.isNull("call_phone_permit")) {
                // Accepts a boolean or a number, where any value above 0 counts as true. An absent
                // or null value gives false rather than null.
                try {
                    up.callPhonePermit = json.getBoolean("call_phone_permit");
                } catch (JSONException e) {
                    up.callPhonePermit = json.getInt("call_phone_permit") > 0;
                }
            } else {
                up.callPhonePermit = false;
            }

            if (!json.isNull("video_call_permit")) {
                try {
                    up.videoCallPermit = json.getBoolean("video_call_permit");
                } catch (JSONException e) {
                    up.videoCallPermit = json.getInt("video_call_permit") > 0;
                }
            } else {
                up.videoCallPermit = false;
            }

            // Only boolean forms are accepted here: a number makes getBoolean throw, and the whole
            // profile parse returns null.
            up.standbyCallPhone = !json.isNull("standby_call_phone")
                    ? json.getBoolean("standby_call_phone")
                    : false;

            // Replaces the default list. Images are added first and then movies, so the list keeps
            // that order, and entries rejected by SubContent parsing are left out.
            up.subContentList = new ArrayList<>();
            if (!json.isNull("sub_image_list")) {
                JSONArray subImages = json.getJSONArray("sub_image_list");
                for (int i = 0; i < subImages.length(); i++) {
                    JSONObject jiv = subImages.getJSONObject(i);
                    SubContent subContent = SubContent.Companion.parse(jiv);
                    if (subContent != null) {
                        up.subContentList.add(subContent);
                    }
                }
            }
            if (!json.isNull("sub_movie_list")) {
                JSONArray subMovies = json.getJSONArray("sub_movie_list");
                for (int i = 0; i < subMovies.length(); i++) {
                    JSONObject jiv = subMovies.getJSONObject(i);
                    SubContent subContent = SubContent.Companion.parse(jiv);
                    if (subContent != null) {
                        up.subContentList.add(subContent);
                    }
                }
            }

            if (!json.isNull("is_image_requested")) {
                json.getBoolean("is_image_requested");
            }

            if (!json.isNull("greeting_message")) {
                // Read as an array first, falling back to a single object
                try {
                    up.greetingMessage = GreetingMailStatus.GreetingFactory.fromJsonArray(json.getJSONArray("greeting_message"));
                } catch (JSONException e) {
                    up.greetingMessage = GreetingMailStatus.GreetingFactory.fromJsonObject(json.getJSONObject("greeting_message"));
                }
            } else {
                up.greetingMessage = GreetingMailStatus.GreetingFactory.createDefault();
            }

            if (!json.isNull("favorite_ids")) {
                JSONArray jFavorites = json.getJSONArray("favorite_ids");
                List<Long> favorites = new ArrayList<>();
                for (int i = 0; i < jFavorites.length(); i++) {
                    // getLong throws on a non-numeric element, which discards the whole profile.
                    favorites.add(jFavorites.getLong(i));
                }
                up.favoriteIds = favorites;
            } else {
                up.favoriteIds = null;
            }

            return up;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks only for null, so an empty URL still counts as present.
     */
    public boolean hasImage120Url() {
        return this.image120Url != null;
    }

    public int getAge() {
        return DateUtils.getAge(this.birthday);
    }

    public Gender getGender() {
        if (this.genderType == null) {
            return null;
        }
        // Converting the raw code is left to Gender.valueOf. A missing genderType gives null
        // instead.
        return Gender.valueOf(this.genderType.intValue());
    }

    /**
     * Counts by enum equality. For example, two images and one movie give 2 for IMAGE and 1 for
     * MOVIE.
     */
    public int countContentsOfType(SubContent.ContentType contentType) {
        int count = 0;
        for (SubContent sc : subContentList) {
            if (sc.getType().equals(contentType)) {
                count++;
            }
        }
        return count;

    }
    /**
     * Is this user profile marked as left.
     */
    public boolean isLeave() {
        // Checked first because the comparison below unboxes status, which would throw on null.
        if (status == null) {
            return false;
        }
        return status == UserStatus.LEAVE.getValue();
    }
}
