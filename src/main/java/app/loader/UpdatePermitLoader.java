/*
 * Updates one call permission of the user. The constructor takes a CallPhoneType and a boolean,
 * loadInBackground sends them as type and permit, and parseResponse maps the reply's result flag
 * to success.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import app.common.PermitFlags;
import app.model3.CallPhoneType;
import app.network.ApiClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdatePermitLoader extends BaseLoader<UpdatePermitLoader.UpdatePermitResult> {

	public class UpdatePermitResult{
		public boolean success;
		
		public UpdatePermitResult(boolean success){
			this.success = success;
		}
	}
	
	private UpdatePermitResult parseResponse(String json){
		try{
			JSONObject responseObj = new JSONObject(json);
			// A missing result key throws and counts as failure, the same as result false.
			Boolean result = responseObj.getBoolean("result");
			if(!result){
				return new UpdatePermitResult(false);
			} else {
				return new UpdatePermitResult(true);
			}
		} catch (Exception e) {
			return new UpdatePermitResult(false);
		}
	}
	
	private boolean permit;
	private CallPhoneType permitType;
	
	public UpdatePermitLoader(Context context, CallPhoneType permitType, boolean permit){
		super(context);
		this.permitType = permitType;
		this.permit= permit;
	}
	
	@Override
	public UpdatePermitResult loadInBackground() {
		ArrayList<NameValuePair> params;
		try {
			params = new ArrayList<NameValuePair>();
			// The boolean is converted by PermitFlags.toFlag and then to a string before it is
			// sent.
			params.add(new BasicNameValuePair("permit", String.valueOf(PermitFlags.toFlag(permit))));
			// The type is sent as the number from getValue; a null permitType throws here, and the
			// catch returns a failed result without any request.
			params.add(new BasicNameValuePair("type", String.valueOf(permitType.getValue())));

			String responseJson = ApiClient.post("call_phone/update_user_permit", params, getContext());
			// An empty or null reply fails without being parsed.
			if(TextUtils.isEmpty(responseJson)){
				return new UpdatePermitResult(false);
			} else
				return parseResponse(responseJson);
		} catch (Exception e) {
			return new UpdatePermitResult(false);
		}
	}

}
