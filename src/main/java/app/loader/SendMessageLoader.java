/*
 * Sends a chat message to one user. The constructor fixes the recipient, the text and three
 * boolean mode flags. loadInBackground posts them as form fields, and parseResponse reads back the
 * outcome. A successful result carries the point_num value from the reply; every failure path
 * returns success false with a null pointNum.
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

public class SendMessageLoader extends BaseLoader<SendMessageLoader.SendMessageResult> {
	private Long toId;
	private String message;
	private final boolean isTemplate;
	private final boolean isOriginalTemplate;
	private final boolean isDiceTalk;

	public class SendMessageResult{
		public boolean success;

		/**
		 * pointNum is null whenever success is false.
		 */
		public Integer pointNum;
		
		public SendMessageResult(boolean success, MailMessage message, Integer pointNum){
			this.success = success;
			this.pointNum = pointNum;
		}
	}
	
	private SendMessageResult parseResponse(String json){
		try{
			JSONObject responseObj = new JSONObject(json);
			Boolean result = responseObj.getBoolean("result");
			if(!result){
				return new SendMessageResult(false, null, null);
			} else {
				MailMessage message = MailMessage.fromJson(responseObj.getJSONObject("Message"));
				// point_num is required: if it is absent, getInt throws and the send is reported
				// as failed even though result was true.
				Integer pointNum = responseObj.getInt("point_num");

				// The tracking event is recorded only after both Message and point_num have been
				// read.
				EventTracker.trackEvent("2okgsp");

				return new SendMessageResult(true, message, pointNum);
			}
		} catch (Exception e) {
			return new SendMessageResult(false, null, null);
		}
	}
	
	public SendMessageLoader(Context context, Long toId, String message, boolean isTemplate, boolean isOriginalTemplate, boolean isDiceTalk) {
		super(context);
		this.toId = toId;
		this.message = message;
		this.isTemplate = isTemplate;
		this.isOriginalTemplate = isOriginalTemplate;
		this.isDiceTalk = isDiceTalk;
	}

	@Override
	public SendMessageResult loadInBackground() {
		ArrayList<NameValuePair> params;
		try {
			params = new ArrayList<NameValuePair>();

			// A null toId throws before any request and ends as success false; message itself is
			// added without a null check.
			if(toId != null)
				params.add(new BasicNameValuePair("to_id", toId.toString()));
			else
				throw new InvalidParameterException("toId is null.");

			params.add(new BasicNameValuePair("message", message));
			// Each flag is sent as the string 1 or 0; for example, isTemplate true with the other
			// two false gives is_template=1, is_original_template=0 and is_dice_talk=0.
			params.add(new BasicNameValuePair("is_template", isTemplate ? "1" : "0"));
			params.add(new BasicNameValuePair("is_original_template", isOriginalTemplate ? "1" : "0"));
			params.add(new BasicNameValuePair("is_dice_talk", isDiceTalk ? "1" : "0"));

			String responseJson = ApiClient.post("chat/send_message/", params, getContext());
			if(TextUtils.isEmpty(responseJson)){
				return new SendMessageResult(false, null, null);
			} else
				return parseResponse(responseJson);
		} catch (Exception e) {
			return new SendMessageResult(false, null, null);
		}
	}

}
