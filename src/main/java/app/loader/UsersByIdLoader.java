/*
 * Fetches the profiles for a list of user ids in one JSON request and passes an image size and a
 * type code through to the server. loadInBackground builds and posts the body, and parseUsers
 * turns the Users array into UserProfile objects. Every failure returns succeeded false with a
 * null list.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model2.UserProfile;
import app.model3.ImageSize;
import app.network.ApiClient;

/**
 * ユーザーのIDでユーザープロフィール情報を取得するAPI
 */
public class UsersByIdLoader extends BaseLoader<UsersByIdLoader.Result> {

    /**
     * users is null whenever succeeded is false. Otherwise it is a non-null list, which may be
     * empty.
     */
    public class Result {
        public boolean succeeded;
        public ArrayList<UserProfile> users;

        public Result(boolean succeeded, ArrayList<UserProfile> users) {
            this.succeeded = succeeded;
            this.users = users;
        }
    }

    private ArrayList<Long> userIds;
    private ImageSize imageSize;
    private int type;

    public UsersByIdLoader(Context context, ArrayList<Long> userIds, ImageSize imageSize, int type) {
        super(context);
        this.userIds = userIds;
        this.imageSize = imageSize;
        this.type = type;
    }

    private Result parseUsers(String responseText, ImageSize imageSize) {
        try {
            JSONObject responseJson = new JSONObject(responseText);
            // A false result, a missing result key or a missing Users array all give the failure
            // Result.
            if (!responseJson.getBoolean("result")) return new Result(false, null);
            JSONArray usersArray = responseJson.getJSONArray("Users");
            ArrayList<UserProfile> users = new ArrayList<>();
            for (int i = 0; i < usersArray.length(); i++) {
                UserProfile user = UserProfile.fromJson(usersArray.getJSONObject(i));
                // Entries for which UserProfile.fromJson returns null are left out, so the list
                // can be shorter than the requested ids.
                if (user != null) users.add(user);
            }
            return new Result(true, users);
        } catch (Exception e) {
            return new Result(false, null);
        }
    }

    @Override
    public Result loadInBackground() {
        try {
            // A null id list is rejected by throwing, and the catch below turns that into the
            // failure Result. A null imageSize fails the same way at getValue.
            if (userIds == null)
                throw new InvalidParameterException("userIds is null.");

            JSONObject json = new JSONObject();
            json.put("image_size", imageSize.getValue());
            JSONArray ids = new JSONArray();
            // Ids are sent in list order, duplicates included.
            for (Long i : userIds) ids.put(i);
            json.put("userids", ids);
            json.put("type", type);

            String responseText = ApiClient.postJson("user/show_list/", json);
            if (TextUtils.isEmpty(responseText)) return new Result(false, null);

            return parseUsers(responseText, imageSize);
        } catch (Exception e) {
            return new Result(false, null);
        }
    }
}
