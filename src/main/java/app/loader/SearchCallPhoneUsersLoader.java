/*
 * Searches for user IDs matching optional gender, age range and new-user filters. The background
 * load adds only the filters that were given, posts them to the call-phone user search endpoint
 * and parses the reply into an ID list. The post call is not inside a try block here, so only
 * errors raised while parsing are turned into a failure result.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient;

public class SearchCallPhoneUsersLoader extends BaseLoader<SearchCallPhoneUsersLoader.SearchCallPhoneUsersResult> {
    /**
     * All four filters are nullable; a null filter is omitted from the request.
     */
    private Integer genderType;
    private Integer minAge;
    private Integer maxAge;
    private Boolean newUserOnly;

    public class SearchCallPhoneUsersResult {
        public boolean success;
        public List<Long> userIds;

        public SearchCallPhoneUsersResult(boolean success, List<Long> userIds) {
            this.success = success;
            this.userIds = userIds;
        }
    }

    public SearchCallPhoneUsersLoader(Context context, Integer genderType, Integer minAge, Integer maxAge, Boolean newUserOnly) {
        super(context);
        this.genderType = genderType;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.newUserOnly = newUserOnly;
    }

    private SearchCallPhoneUsersResult parseResponse(String json) {
        try {
            JSONObject jsonResult = new JSONObject(json);
            // Only the presence of "result" is checked, not its value. If it is absent the result
            // is failure with a null list, while a parse error gives failure with an empty list.
            if (!jsonResult.has("result")) {
                return new SearchCallPhoneUsersResult(false, null);
            }

            JSONArray userIds = jsonResult.getJSONArray("user_ids");
            List<Long> results = new ArrayList<>();

            for (int i = 0; i < userIds.length(); i++) {
                results.add(Long.valueOf(userIds.getLong(i)));
            }

            return new SearchCallPhoneUsersResult(true, results);
        } catch (Exception e) {
            return new SearchCallPhoneUsersResult(false, new ArrayList());
        }
    }

    @Override
    public SearchCallPhoneUsersResult loadInBackground() {
        ArrayList<NameValuePair> parameters = new ArrayList();

        if (this.genderType != null) {
            parameters.add(new BasicNameValuePair("gender_type", this.genderType.toString()));
        }

        if (this.minAge != null) {
            parameters.add(new BasicNameValuePair("min_age", this.minAge.toString()));
        }

        if (this.maxAge != null) {
            parameters.add(new BasicNameValuePair("max_age", this.maxAge.toString()));
        }

        if (this.newUserOnly != null) {
            // The flag goes out as "1" or "0", e.g. true becomes is_new_user_only=1.
            parameters.add(new BasicNameValuePair("is_new_user_only", this.newUserOnly.booleanValue() ? "1" : "0"));
        }

        String json = ApiClient.post("user/search_call_phone_users_id", parameters, getContext());

        return parseResponse(json);
    }
}
