/*
 * Asks the server to hang up one phone call on a background thread and hands a pass/fail result to
 * a listener on the UI thread. The call id is fixed at construction, so the values passed to
 * execute are ignored. An empty body, an unparsable reply or any thrown exception all collapse
 * into a failed result.
 */
package app.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.garlero.util.app.CustomApplication;

import app.network.ApiClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CallHangUpTask extends AsyncTask<Long, Void, CallHangUpTask.HangUpResult> {
	private HangUpListener listener;
	private long callPhoneId;
	
	public CallHangUpTask(HangUpListener l, long callPhoneId) {
		this.listener = l;
		this.callPhoneId = callPhoneId;
	}
	
	private HangUpResult parseResponse(String json) {
		try {
			JSONObject root = new JSONObject(json);
			// getBoolean throws when "result" is missing or not a boolean, and the catch turns
			// that into failure.
			boolean result = root.getBoolean("result");
			return new HangUpResult(result);
		} catch (Exception e) {
			return new HangUpResult(false);
		}
	}
	
	@Override
	protected HangUpResult doInBackground(Long... params) {
		try {
			ArrayList<NameValuePair> bodys = new ArrayList<NameValuePair>();
			bodys.add(new BasicNameValuePair("call_phone_id", String.valueOf(callPhoneId)));
			String json = ApiClient.post("call_phone/hang_up/", bodys, CustomApplication.appContext);
			if (TextUtils.isEmpty(json)) {
				return new HangUpResult(false);
			} else {
				return parseResponse(json);
			}
		} catch (Exception e) {
			return new HangUpResult(false);
		}
	}
	
	@Override
	protected void onPostExecute(HangUpResult result) {
		super.onPostExecute(result);
		// The listener must be non-null, since it is called for every outcome, failure included.
		listener.onResult(result);
	}
	
	public static interface HangUpListener {
		void onResult(HangUpResult result);
	}
	
	public static class HangUpResult {
		public HangUpResult(boolean result) {}
	}

}
