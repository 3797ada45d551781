/*
 * Sends the stored idfa string to the update endpoint and reports only whether the server answered
 * result true. A null idfa, an empty reply, a missing result key and any exception all give
 * success false.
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

public class UpdateIdfaLoader extends BaseLoader<UpdateIdfaLoader.UpdateIdfaResult> {

	public class UpdateIdfaResult{
		public boolean success;
		
		public UpdateIdfaResult(boolean success){
			this.success = success;
		}
	}
	
	private String idfa;
	
	private UpdateIdfaResult parseResponse(String json){
		try{
			JSONObject responseObj = new JSONObject(json);
			// getBoolean throws when result is absent or cannot be read as a boolean, so such
			// replies count as failure.
			return new UpdateIdfaResult(responseObj.getBoolean("result"));
		} catch (Exception e) {
			return new UpdateIdfaResult(false);
		}
	}
	
	public UpdateIdfaLoader(Context context, String idfa) {
		super(context);
		this.idfa = idfa;
	}

	@Override
	public UpdateIdfaResult loadInBackground() {
		ArrayList<NameValuePair> params;
		try {
			params = new ArrayList<NameValuePair>();

			// Null is rejected here rather than in the constructor; the thrown exception becomes a
			// failed result in the catch below.
			if(idfa != null)
				params.add(new BasicNameValuePair("idfa", idfa));
			else
				throw new InvalidParameterException("idfa is null.");
			
			String responseJson = ApiClient.post("user/update_idfa/", params, getContext());
			if(TextUtils.isEmpty(responseJson)){
				return new UpdateIdfaResult(false);
			} else
				return parseResponse(responseJson);
		} catch (Exception e) {
			return new UpdateIdfaResult(false);
		}
	}

}
