/*
 * Sends a like to one user. loadInBackground posts to_id to the like endpoint, and parseResponse
 * reads the result flag. On a true result it records a tracking event and parses the returned
 * Message, but the result object keeps only the success flag.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import mail.MailMessage;
import app.model.EventTracker;
import app.network.ApiClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendLikeLoader extends BaseLoader<SendLikeLoader.SendLikeResult> {
	private Long toId;

	public class SendLikeResult{
		public boolean success;
		
		public SendLikeResult(boolean success, MailMessage message){
			this.success = success;
		}
	}
	
	private SendLikeResult parseResponse(String json){
		try{
			JSONObject responseObj = new JSONObject(json);
			// getBoolean throws if result is missing, and the catch turns that into success false.
			Boolean result = responseObj.getBoolean("result");
			if(!result){
				return new SendLikeResult(false, null);
			} else {

				// The event is recorded before Message is parsed, so a reply whose Message cannot
				// be parsed is still tracked while the result reports success false.
				EventTracker.trackEvent("72bdlc");
				MailMessage message = MailMessage.fromJson(responseObj.getJSONObject("Message"));
				return new SendLikeResult(true, message);
			}
		} catch (Exception e) {
			return new SendLikeResult(false, null);
		}
	}
	
	public SendLikeLoader(Context context, Long toId) {
		super(context);
		this.toId = toId;
	}

	@Override
	public SendLikeResult loadInBackground() {
		ArrayList<NameValuePair> params;
		try {
			params = new ArrayList<NameValuePair>();

			// A null toId throws before any network call and ends as success false.
			if(toId != null)
				params.add(new BasicNameValuePair("to_id", toId.toString()));
			else
				throw new InvalidParameterException("toId is null.");

			String responseJson = ApiClient.post("chat/send_like/", params, getContext());
			if(TextUtils.isEmpty(responseJson)){
				return new SendLikeResult(false, null);
			} else
				return parseResponse(responseJson);
		} catch (Exception e) {
			return new SendLikeResult(false, null);
		}
	}

}
