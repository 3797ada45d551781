/*
 * Posts an is_end flag to the standby call endpoint on a background thread and hands the outcome
 * to a callback on the main thread. The constructor captures the context, the flag and the
 * callback. doInBackground sends the request and turns the reply into a TaskResult, and
 * onPostExecute passes that result to the listener. An empty reply, a thrown exception or
 * unparsable JSON each yield a result with both flags false.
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

import app.common.PermitFlags;

public class CallPermissionCheckTask extends AsyncTask<Long, Void, CallPermissionCheckTask.TaskResult> {
	private Context context;
	private boolean isEnd;
	
	private TaskCallback listener;
	
	public CallPermissionCheckTask(Context context, boolean isEnd, TaskCallback callback) {
		super();
		this.context = context;
		this.isEnd = isEnd;
		this.listener = callback;
	}
	
	/**
	 * success becomes true once the reply parses as JSON with a boolean "result" field, and
	 * accepted carries that field's value. A missing field makes getBoolean throw, which gives
	 * (false, false).
	 */
	private TaskResult parseResult(String result) {
		try{
			final JSONObject jsonObj = new JSONObject(result);
	    	boolean isSuccess = jsonObj.getBoolean("result");
	    	return new TaskResult(true, isSuccess);
		}catch(Exception e){
			return new TaskResult(false, false);
		}
	}

	/**
	 * The Long arguments passed to execute are not read; all input comes from the constructor.
	 */
	@Override
	protected TaskResult doInBackground(Long... arg0) {
		try{
			String result = "";
        	ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
        	
            args.add(new BasicNameValuePair("is_end", String.valueOf(PermitFlags.toFlag(isEnd))));
            
            result = ApiClient.post("call_phone/standby_call_phone", args, this.context);
			// TextUtils.isEmpty also covers null, so a null reply and an empty reply are both
			// reported as a failed request.
			if (TextUtils.isEmpty(result)) {
				return new TaskResult(false, false);
			}else{
				return parseResult(result);
			}
		}catch(Exception e){
			return new TaskResult(false, false);
		}
	}
	
	@Override
	protected void onPostExecute(TaskResult result) {
		super.onPostExecute(result);
		// The listener is invoked without a null check, so a callback must be supplied.
		listener.onResult(result);
	}

	public interface TaskCallback{
		public void onResult(TaskResult result);
	}

	/**
	 * This is a non-static inner class, so outside code can only construct it through a task
	 * instance.
	 */
	public class TaskResult{
		public boolean success;
		public boolean accepted;

		public TaskResult(boolean success, boolean accepted){
			this.success = success;
			this.accepted = accepted;
		}
	}

}
