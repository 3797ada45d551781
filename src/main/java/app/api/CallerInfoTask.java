/*
 * Loads details of the party placing an incoming call and passes them to a listener on the UI
 * thread. The request body is empty and the execute arguments are unused. The reply is turned into
 * a Chat only when its result flag is true, and every failure gives success false with a null
 * info.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import app.model2.Chat;
import app.network.ApiClient;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 着信時に発信元の情報を取得するAsyncTask
 *
 */
public class CallerInfoTask extends AsyncTask<Long, Void, CallerInfoTask.CallerInfoResult> {
	private Context context;
	private CallerInfoListener listener;
	
	public CallerInfoTask(Context context, CallerInfoListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	private CallerInfoResult parseCallerInfo(String json) {
        try {
            final JSONObject jsonRoot = new JSONObject(json);
            final boolean result = jsonRoot.getBoolean("result");
            if (result) {
                // Chat.fromJson is given the whole root object, the same one that holds the result
                // flag, not a nested field.
                final Chat info = Chat.fromJson(jsonRoot);
            	return new CallerInfoResult(true, info);
            } else {
            	return new CallerInfoResult(false, null);
            }
        } catch (Exception e) {
            return new CallerInfoResult(false, null);
        }
    }

	@Override
	protected CallerInfoResult doInBackground(Long... params) {
    	try {
			ArrayList<NameValuePair> req = new ArrayList<NameValuePair>();
			String result = ApiClient.post("call_phone/get_caller_info", req, context);
			if (TextUtils.isEmpty(result)) {
				return new CallerInfoResult(false, null);
			} else {
				return parseCallerInfo(result);
			}
		} catch (Exception e) {
			return new CallerInfoResult(false, null);
		}
	}

	@Override
	protected void onPostExecute(CallerInfoResult result) {
		super.onPostExecute(result);
		// The listener must be non-null. It is called even on failure, so it should check success
		// before reading info.
		listener.onResult(result);
	}


    public class CallerInfoResult {
    	public CallerInfoResult(boolean success, Chat info) {
    		this.success = success;
    		this.info = info;
    	}
    	public boolean success;
    	public Chat info;
    }


	public interface CallerInfoListener {
		void onResult(CallerInfoResult result);
	}

}
