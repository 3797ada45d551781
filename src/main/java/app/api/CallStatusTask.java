/*
 * Fetches the current status code of a phone call by id in the background and delivers it to a
 * listener on the UI thread. doInBackground posts the id and parseStatus reads the reply. Every
 * failure path, whether an empty response, bad JSON or an exception, yields success false with
 * status 0, so callers must check success before trusting status.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import app.network.ApiClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CallStatusTask extends AsyncTask<Long, Void, CallStatusTask.StatusResult> {
	private long callPhoneId;
	private StatusListener listener;
	private Context context;
	
	public CallStatusTask(Context context, long callPhoneId, StatusListener listener) {
		this.context = context;
		this.callPhoneId = callPhoneId;
		this.listener = listener;
	}
	
	private StatusResult parseStatus(String json) {
        try {
            final JSONObject jsonRoot = new JSONObject(json);
            final boolean result = jsonRoot.getBoolean("result");
        	// status is only read when result is true. A false result returns 0 without looking
        	// for it, and a true result lacking a status field throws and also ends as failure.
        	if (result) {
            	int status = jsonRoot.getInt("status");
        		return new StatusResult(true, status);
        	} else {
        		return new StatusResult(false, 0);
        	}
        } catch (Exception e) {
        	return new StatusResult(false, 0);
        }
	}
	
	@Override
	protected StatusResult doInBackground(Long... params) {
		try {
			ArrayList<NameValuePair> req = new ArrayList<NameValuePair>();
			req.add(new BasicNameValuePair("call_phone_id", String.valueOf(callPhoneId)));
			String response = ApiClient.post("call_phone/get_call_phone_status", req, context);
			if (TextUtils.isEmpty(response)) {
				return new StatusResult(false, 0);
			} else {
				return parseStatus(response);
			}
		} catch (Exception e) {
			return new StatusResult(false, 0);
		}
	}
	
	@Override
	protected void onPostExecute(StatusResult result) {
		super.onPostExecute(result);
		// The listener must be non-null; it receives the failure result too.
		listener.onResult(result);
	}
	
	public interface StatusListener {
		void onResult(StatusResult result);
	}
	
	public class StatusResult {
		public StatusResult(boolean success, int status) {
			this.success = success;
			this.status = status;
		}
		public boolean success;
		public int status;
	}
}
