/*
 * Sends VoIP push settings to the server on a background thread. The permission flag is always
 * sent; the device token and the notification hour range are sent only when they are non-null.
 * Out-of-range hours are clamped before sending. The server's boolean "result" field decides the
 * outcome passed to the callback on the main thread. The application-wide context is used for the
 * request, so the constructor takes no context.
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

public class UpdateVoipPermissionTask extends AsyncTask<Long, Void, UpdateVoipPermissionTask.UpdateVoipPermissionResult> {
	private boolean permission;//VoIPの通話を受信許可するか
	private String deviceToken;//VoIP用のdevice_token
	private Integer startHour;//VoIPの通知時間帯（開始）
	private Integer endHour;//VoIPの通知時間帯（終了）

	private UpdateVoipPermissionCallback listener;
	
	public UpdateVoipPermissionTask(UpdateVoipPermissionCallback callback, boolean permission,
			String deviceToken, Integer startHour, Integer endHour) {
		super();
		this.listener = callback;
		this.permission = permission;
		this.deviceToken = deviceToken;
		this.startHour = startHour;
		this.endHour = endHour;
	}
	
	/**
	 * Any JSON error, including a missing "result" field, yields a false result.
	 */
	private UpdateVoipPermissionResult parseResult(String result) {
		try{
			final JSONObject jsonObj = new JSONObject(result);
	    	boolean isSuccess = jsonObj.getBoolean("result");
	    	return new UpdateVoipPermissionResult(isSuccess);
		}catch(Exception e){
			return new UpdateVoipPermissionResult(false);
		}
	}

	@Override
	protected UpdateVoipPermissionResult doInBackground(Long... arg0) {
		try{
			String result = "";
        	ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
            // The flag is sent as "1" for true and "0" for false.
            args.add(new BasicNameValuePair("permission", this.permission ? "1" : "0"));
            // A null token leaves device_token out of the request instead of sending an empty
            // value.
            if (this.deviceToken != null) {
            	args.add(new BasicNameValuePair("device_token", this.deviceToken));
			}

            // The start hour is clamped to 0..23, so -3 becomes 0 and 30 becomes 23. The clamped
            // value is written back to the field.
            if (this.startHour != null) {
				//start_hour
				if (this.startHour < 0) {
					this.startHour = 0;
				}
				if (this.startHour > 23) {
					this.startHour = 23;
				}
				args.add(new BasicNameValuePair("start_hour", this.startHour.toString()));
			}

            // The end hour is clamped to 1..24, one higher than the start hour's range, so 0
            // becomes 1 and 25 becomes 24.
            if (this.endHour != null) {
				//end_hour
				if (this.endHour < 1) {
					this.endHour = 1;
				}
				if (this.endHour > 24) {
					this.endHour = 24;
				}
				args.add(new BasicNameValuePair("end_hour", this.endHour.toString()));
			}

            result = ApiClient.post("push/update_voip_push_permission/", args, CustomApplication.appContext);
			if (TextUtils.isEmpty(result)) {
				return new UpdateVoipPermissionResult(false);
			}else{
				return parseResult(result);
			}
		}catch(Exception e){
			return new UpdateVoipPermissionResult(false);
		}
	}
	
	@Override
	protected void onPostExecute(UpdateVoipPermissionResult result) {
		super.onPostExecute(result);
		// This is called on the main thread whatever the outcome, because doInBackground converts
		// every Exception into a result.
		listener.onResult(result);
	}

	public interface UpdateVoipPermissionCallback{
		public void onResult(UpdateVoipPermissionResult result);
	}
	
	public static class UpdateVoipPermissionResult{

		public UpdateVoipPermissionResult(boolean success) {
		}

	}	
}
