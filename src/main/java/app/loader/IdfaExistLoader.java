/*
 * Asks the server whether the stored idfa string is already registered. loadInBackground posts
 * idfa, and parseResponse maps the reply onto three flags. success says whether a reply was
 * understood, exists whether result was true, and banned is an optional flag that is read only
 * when exists is true.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import app.network.ApiClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class IdfaExistLoader extends BaseLoader<IdfaExistLoader.IdfaExistResult> {

	public class IdfaExistResult{
		public boolean success;
		public boolean exists;
		public boolean banned;
		public IdfaExistResult(boolean success, boolean exists, boolean banned, int project, double version){
			this.success = success;
			this.exists = exists;
			this.banned = banned;
		}
	}
	
	private String idfa;
		
	private IdfaExistResult parseResponse(String json){
		try{
			JSONObject responseObj = new JSONObject(json);
			Boolean result = responseObj.getBoolean("result");
			// A false result still counts as a successful check: success is true and exists is
			// false. This differs from the all-false value returned when the reply cannot be read.
			if(!result){
				return new IdfaExistResult(true, false, false, 0, 0.0d);
			} else {
				boolean banned = false;
				// banned, project_id and app_version are each optional; an absent key leaves
				// false, -1 and -1.0 respectively.
				if(responseObj.has("banned"))
					banned = responseObj.getBoolean("banned");

				int project = -1;
				if(responseObj.has("project_id"))
					project = responseObj.getInt("project_id");

				double version = -1.0d;
				if(responseObj.has("app_version"))
					version = responseObj.getDouble("app_version");
				
				return new IdfaExistResult(true, true, banned, project, version);
			}
		} catch (Exception e) {
			return new IdfaExistResult(false, false, false, 0, 0.0d);
		}
	}
	
	public IdfaExistLoader(Context context, String idfa) {
		super(context);
		this.idfa = idfa;
	}

	@Override
	public IdfaExistResult loadInBackground() {
		ArrayList<NameValuePair> params;
		try {
			params = new ArrayList<NameValuePair>();

			// A null idfa throws before any request is made, and the catch below turns it into
			// success false, so the constructor accepts null without checking.
			if(idfa != null)
				params.add(new BasicNameValuePair("idfa", idfa));
			else
				throw new InvalidParameterException("idfa is null.");

			String responseJson = ApiClient.post("user/exist_idfa/", params, getContext());
			// An empty or null reply is treated as an unreadable check, giving success false.
			if(TextUtils.isEmpty(responseJson)){
				return new IdfaExistResult(false, false, false, 0, 0.0d);
			} else
				return parseResponse(responseJson);
		} catch (Exception e) {
			return new IdfaExistResult(false, false, false, 0, 0.0d);
		}
	}

}
