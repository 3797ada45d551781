/*
 * Serializable record built from a JSON object by fromJson, which copies each non-null key into a
 * field and turns image paths into absolute URLs. Any exception while reading returns null rather
 * than a partly filled object.
 */
package app.model2;

import app.model3.CallPhoneType;

import app.util2.UrlUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class Chat implements Serializable {
	
	public long id;
	
	public CallPhoneType type;
	
	public long fromId;
	
	public String userName;
	
	public String imageUrl400;
	public String imageUrl120;

	public String zenlevikApiKey;

	public int timeoutSeconds;

	public int retryLimitNum;

	/**
	 * Boxed so that null means gender_type was missing or null. The primitive numeric fields
	 * instead stay 0 in that case.
	 */
	public Integer genderType = null;

	public static Chat fromJson(JSONObject json) {
		try {
			Chat user = new Chat();
			
			if (!json.isNull("id")) {
				user.id = json.getLong("id");
			}
			
			if (!json.isNull("type")) {
				// The integer code is mapped with CallPhoneType.getStatusFromInt; type stays null
				// when the key is missing or null.
				user.type = CallPhoneType.getStatusFromInt(json.getInt("type"));
			}

			if (!json.isNull("from_id")) {
				user.fromId = json.getLong("from_id");
			}
			
			if (!json.isNull("user_name")) {
				user.userName = json.getString("user_name");
			}

			if(!json.isNull("image_url_list")) {
				JSONObject imageUrlList = json.getJSONObject("image_url_list");
				// Image keys are size names looked up in the nested object. Each URL is resolved
				// against UrlUtil.baseUrl.
				if(!imageUrlList.isNull("400")) {
					user.imageUrl400 = UrlUtil.toAbsoluteUrl(imageUrlList.getString("400"), UrlUtil.baseUrl);
				}
				if(!imageUrlList.isNull("120")) {
					user.imageUrl120 = UrlUtil.toAbsoluteUrl(imageUrlList.getString("120"), UrlUtil.baseUrl);
				}
				if(!imageUrlList.isNull("60")) {
					String imageUrl60 = UrlUtil.toAbsoluteUrl(imageUrlList.getString("60"), UrlUtil.baseUrl);
				}
			}
			if (!json.isNull("zenlevik_api_key")) {
				user.zenlevikApiKey = json.getString("zenlevik_api_key");
			}
			// timeoutSeconds and retryLimitNum stay 0 when their keys are missing or null, so a 0
			// cannot be told apart from an absent value.
			if (!json.isNull("timeout_seconds")) {
				user.timeoutSeconds = json.getInt("timeout_seconds");
			}
			if (!json.isNull("retry_limit_num")) {
				user.retryLimitNum = json.getInt("retry_limit_num");
			}
			if (!json.isNull("gender_type")) {
				user.genderType = json.getInt("gender_type");
			}
			return user;
		} catch (Exception e) {
			return null;
		}
	}
	
}
