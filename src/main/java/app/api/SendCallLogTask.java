/*
 * Runs the call-log POST off the main thread and hands a Result to the callback on the main
 * thread. doInBackground ignores its varargs and uses only the values captured in the constructor.
 * parseResult turns the response body into a Result. Every failure path yields success false with
 * both point values 0, so a failed request looks like a refused one with zero points.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.garlero.util.app.CustomApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

/**
 * Posts a call log entry with call ID, seconds and end flag. The result carries the point values
 * returned by the server.
 */
public class SendCallLogTask extends AsyncTask<Long, Void, SendCallLogTask.Result> {
	/**
	 * These are captured at construction and read by doInBackground in place of its own arguments.
	 */
	private Integer seconds;
	private Long callId;
	private boolean isEnd;

	private Callback listener;
	
	/**
	 * The context argument is not stored; the request uses the application context.
	 */
	public SendCallLogTask(Context context, Long callId, Integer seconds, boolean isEnd, Callback callback) {
		super();
		this.callId = callId;
		this.seconds = seconds;
		this.isEnd = isEnd;
		this.listener = callback;
	}
	
	private Result parseResult(String result) {
		try{
			final JSONObject jsonObj = new JSONObject(result);
	    	// getBoolean throws when "result" is missing or is not a boolean, and that also ends
	    	// in the (false,0,0) fallback.
	    	boolean isSuccess = jsonObj.getBoolean("result");
			int change_point_num=0;
			// change_point_num is optional and defaults to 0. point_num is required: if it is
			// missing, the whole parse fails to (false,0,0) even when "result" is true.
			if(jsonObj.has("change_point_num")){
				change_point_num=jsonObj.getInt("change_point_num");
			}
			int point_num=jsonObj.getInt("point_num");
	    	return new Result(isSuccess, change_point_num, point_num);
		}catch(Exception e){
			e.printStackTrace();
			return new Result(false,0,0);
		}
	}
	
	@Override
	protected Result doInBackground(Long... arg0) {
		try{
			String result = "";
        	ArrayList<NameValuePair> args = new ArrayList<>();
            // callId and seconds must be non-null, or the request is reported as (false,0,0).
            args.add(new BasicNameValuePair("call_phone_id", callId.toString()));
            args.add(new BasicNameValuePair("seconds", seconds.toString()));
            // The end flag goes to the server as "1" or "0".
            args.add(new BasicNameValuePair("is_end", isEnd ? "1" : "0" ));
            result = ApiClient.post("call_phone/send_call_phone_log/", args, CustomApplication.appContext);			
			// An empty body is not checked here; JSONObject rejects it inside parseResult, which
			// yields (false,0,0).
			return parseResult(result);
		}catch(Exception e){
			// Any exception thrown by ApiClient.post also ends here, before any parsing.
			return new Result(false,0,0);
		}
	}
	
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		// This task tolerates a null listener.
		if(listener != null){
			listener.onResult(result);
		}
	}
	
	public interface Callback{
		public void onResult(Result result);
	}
	
	/**
	 * Result is an inner class, not a static one, so each Result holds a reference to the task
	 * that built it.
	 */
	public class Result{
		public boolean success;
		public int changePointNum;
		public int pointNum;
		
		public Result(boolean success, int changePoint, int pointNum){
			this.success = success;
			this.changePointNum = changePoint;
			this.pointNum = pointNum;
		}
		
	}

}
