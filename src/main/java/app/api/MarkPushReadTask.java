/*
 * Tells the server, off the main thread, to update the call status for one call id, then notifies
 * a callback on the main thread. The id is fixed at construction. The request uses the
 * application-wide context rather than one passed in. An empty reply, an exception or JSON without
 * a boolean "result" field all lead to the false branch when PushReadCallback is created.
 */
package app.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.garlero.util.app.CustomApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

public class MarkPushReadTask extends AsyncTask<Long, Void, MarkPushReadTask.PushReadCallback> {
	private long callId;

	private UpdateCallStatusCallback listener;
	
	public MarkPushReadTask(UpdateCallStatusCallback callback, long callId) {
		super();
		this.listener = callback;
		this.callId = callId;
	}
	
	/**
	 * This reads the boolean "result" field. Any parse failure falls back to a false result
	 * instead of propagating.
	 */
	private PushReadCallback parseResult(String result) {
		try{
			final JSONObject jsonObj = new JSONObject(result);
	    	boolean isSuccess = jsonObj.getBoolean("result");
	    	return new PushReadCallback(isSuccess);
		}catch(Exception e){
			return new PushReadCallback(false);
		}
	}

	@Override
	protected PushReadCallback doInBackground(Long... arg0) {
		try{
			String result = "";
			ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
            // The call id is sent as its decimal string, for example 42 becomes "42".
            args.add(new BasicNameValuePair("call_phone_id", String.valueOf(this.callId)));
            // Because CustomApplication.appContext is used here, the task holds no caller-supplied
            // context.
            result = ApiClient.post("call_phone/update_call_status", args, CustomApplication.appContext);			
			if (TextUtils.isEmpty(result)) {
				return new PushReadCallback(false);
			}else{
				return parseResult(result);
			}
		}catch(Exception e){
			return new PushReadCallback(false);
		}
	}
	
	@Override
	protected void onPostExecute(PushReadCallback result) {
		super.onPostExecute(result);
		// onResult runs on the main thread for each outcome, because doInBackground catches every
		// Exception and still returns a value.
		listener.onResult(result);
	}
	
	public static class PushReadCallback {
		public PushReadCallback(boolean success) {
		}
	}

	public interface UpdateCallStatusCallback{
		public void onResult(MarkPushReadTask.PushReadCallback result);
	}
}
