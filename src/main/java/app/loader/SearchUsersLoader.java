/*
 * Fetches one page of user profiles matching optional gender, age and new-user filters. The
 * background load builds name/value pairs, copies them into a flat JSON object of string values
 * and posts that as a JSON body. It then parses the "user_list" array into UserProfile objects.
 * The page size is fixed at 20 and the caller chooses the offset.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.model2.UserProfile;
import app.network.ApiClient;

public class SearchUsersLoader extends BaseLoader<SearchUsersLoader.SearchUsersResult> {
    /**
     * Sent unconditionally with toString, so it must be non-null before the load runs.
     */
    private Integer offset;
    private Integer genderType;
    private Integer minAge;
    private Integer maxAge;
    private Boolean newUserOnly;

    public class SearchUsersResult {
        public boolean success;
        public List<UserProfile> userList;

        public SearchUsersResult(boolean success, List<UserProfile> userList) {
            this.success = success;
            this.userList = userList;
        }
    }

    public SearchUsersLoader(Context context, Integer offset, Integer genderType, Integer minAge, Integer maxAge, Boolean newUserOnly) {
        super(context);
        this.offset = offset;
        this.genderType = genderType;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.newUserOnly = newUserOnly;
    }

    private SearchUsersResult parseResponse(String json) {
        try {
            JSONObject jsonResult = new JSONObject(json);
            // A missing or false "result" gives failure with an empty list, so parseResponse never
            // returns a null list.
            if (!jsonResult.optBoolean("result", false)) {
                return new SearchUsersResult(false, new ArrayList());
            }

            JSONArray userList = jsonResult.getJSONArray("user_list");
            List<UserProfile> results = new ArrayList();

            for (int i = 0; i < userList.length(); i++) {
                // Each entry is added exactly as UserProfile.fromJson returns it; an entry that is
                // not a JSON object throws and fails the whole page.
                results.add(UserProfile.fromJson(userList.getJSONObject(i)));
            }

            return new SearchUsersResult(true, results);
        } catch (Exception e) {

            e.printStackTrace();
            return new SearchUsersResult(false, new ArrayList());
        }
    }

    @Override
    public SearchUsersResult loadInBackground() {
        ArrayList<NameValuePair> parameters = new ArrayList();
        parameters.add(new BasicNameValuePair("offset", this.offset.toString()));
        parameters.add(new BasicNameValuePair("limit", String.valueOf(20)));
        if (this.genderType != null) {
            parameters.add(new BasicNameValuePair("gendertype", this.genderType.toString()));
        }
        if (this.minAge != null) {
            parameters.add(new BasicNameValuePair("min_age", this.minAge.toString()));
        }
        if (this.maxAge != null) {
            parameters.add(new BasicNameValuePair("max_age", this.maxAge.toString()));
        }
        if (this.newUserOnly != null) {
            parameters.add(new BasicNameValuePair("is_new_user_only", this.newUserOnly.booleanValue() ? "1" : "0"));
        }

        // Every value, numbers included, becomes a JSON string. For offset 40 and gender type 1
        // alone, the body is {"offset":"40","limit":"20","gendertype":"1"}. A put that fails is
        // skipped without notice.
        JSONObject jsonObject = new JSONObject();

        for (NameValuePair nameValuePair : parameters) {
            try {
                jsonObject.put(nameValuePair.getName(), nameValuePair.getValue());
            } catch (Exception e) {}
        }

        // This call uses postJson and passes no Context, unlike the form posts in the other
        // loaders.
        String json = ApiClient.postJson("user/search_users/", jsonObject);

        return parseResponse(json);
    }
}
