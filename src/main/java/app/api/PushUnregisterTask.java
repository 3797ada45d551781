/*
 * Posts to the push id deletion endpoint on a background thread and hands a DeleteResult to a
 * callback on the main thread. No parameters are added, so the request carries only what
 * ApiClient.post builds from the context. success is true only when the reply is JSON whose
 * "result" field is true.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

public class PushUnregisterTask extends AsyncTask<Long, Void, PushUnregisterTask.DeleteResult> {
	private Context context;
	
	private DeletePushIdCallback listener;
	
	public PushUnregisterTask(Context context, DeletePushIdCallback callback) {
		super();
		this.context = context;
		this.listener = callback;
	}
	
	/**
	 * A missing or malformed "result" field is caught and reported as success false.
	 */
	private DeleteResult parseResult(String result) {
		try{
			final JSONObject jsonObj = new JSONObject(result);
	    	boolean isSuccess = jsonObj.getBoolean("result");
	    	return new DeleteResult(isSuccess);
		}catch(Exception e){
			return new DeleteResult(false);
		}
	}

	@Override
	protected DeleteResult doInBackground(Long... arg0) {
		try{
			String result = "";
			ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
			result = ApiClient.post("push/delete_id_android/", args, context);			
			// An empty reply is treated as failure without attempting to parse it.
			if (TextUtils.isEmpty(result)) {
				return new DeleteResult(false);
			}else{
				return parseResult(result);
			}
		}catch(Exception e){
			return new DeleteResult(false);
		}
	}
	
	@Override
	protected void onPostExecute(DeleteResult result) {
		super.onPostExecute(result);
		// The listener is called without a null check, so a callback is required.
		listener.onResult(result);
	}
	
	public interface DeletePushIdCallback{
		public void onResult(DeleteResult result);
	}
	
	/**
	 * This is a non-static inner class, so creating one requires a PushUnregisterTask instance.
	 */
	public class DeleteResult{
		public boolean success;
		
		public DeleteResult(boolean success){
			this.success = success;
		}
	}	

}
