/*
 * Sends a push registration id to the server on a background thread and reports whether the server
 * accepted it to a callback on the main thread. The id is fixed at construction. doInBackground
 * posts it, and parseResult reads the boolean "result" field of the reply. An empty reply, an
 * exception or unreadable JSON each become an UpdatePushIdResult with success false.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

public class PushRegisterTask  extends AsyncTask<Long, Void, PushRegisterTask.UpdatePushIdResult> {
	private Context context;
	private String registrationId;

	private UpdatePushIdCallback listener;
	
	public PushRegisterTask(Context context, String registrationId, UpdatePushIdCallback listener) {
		super();
		this.context = context;
		this.registrationId = registrationId;
		this.listener = listener;
	}
	
	/**
	 * getBoolean throws when "result" is missing, and the catch turns that into success false.
	 */
	private UpdatePushIdResult parseResult(String result) {
		try{
			final JSONObject jsonObj = new JSONObject(result);
	    	boolean isSuccess = jsonObj.getBoolean("result");
	    	return new UpdatePushIdResult(isSuccess);
		}catch(Exception e){
			return new UpdatePushIdResult(false);
		}
	}

	/**
	 * The Long arguments passed to execute are ignored.
	 */
	@Override
	protected UpdatePushIdResult doInBackground(Long... arg0) {
		try{
			String result = "";
        	ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
            // A null registrationId throws here, and the catch below turns that into an
            // unsuccessful result.
            args.add(new BasicNameValuePair("registration_id", registrationId.toString()));
            result = ApiClient.post("push/update_id_android/", args, context);			
			if (TextUtils.isEmpty(result)) {
				return new UpdatePushIdResult(false);
			}else{
				return parseResult(result);
			}
		}catch(Exception e){
			return new UpdatePushIdResult(false);
		}
	}
	
	@Override
	protected void onPostExecute(UpdatePushIdResult result) {
		super.onPostExecute(result);
		// The listener is invoked on the main thread without a null check, so a callback must be
		// supplied.
		listener.onResult(result);
	}
	
	public interface UpdatePushIdCallback{
		public void onResult(UpdatePushIdResult result);
	}

	/**
	 * This is a non-static inner class, so outside code can only create one through a
	 * PushRegisterTask instance.
	 */
	public class UpdatePushIdResult{
		public boolean success;

		public UpdatePushIdResult(boolean success){
			this.success = success;
		}
	}
}
