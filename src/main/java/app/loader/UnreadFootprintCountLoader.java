/*
 * Fetches the number of unread footprints. loadInBackground posts an empty list, and parseResponse
 * reads count once result is true. A failure result always carries count 0.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;

import app.network.ApiClient;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class UnreadFootprintCountLoader extends BaseLoader<UnreadFootprintCountLoader.UnreadFootprintCountResult> {
	public class UnreadFootprintCountResult{
		public boolean success;
		public int count;
		public UnreadFootprintCountResult(boolean success, int count){
			this.success = success;
			this.count = count;
		}
	}
	
	private UnreadFootprintCountResult parseResponse(String json){
		try {
			JSONObject responseObj = new JSONObject(json);
			boolean resultOK = responseObj.optBoolean("result", false);
			if(!resultOK){
				return new UnreadFootprintCountResult(false, 0);
			} else {
				// count is required on a true result; if it is missing, the method throws and the
				// result is reported as failure with 0.
				int count = responseObj.getInt("count");
				return new UnreadFootprintCountResult(true, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new UnreadFootprintCountResult(false, 0);
		}
	}

	public UnreadFootprintCountLoader(Context context) {
		super(context);
	}

	@Override
	public UnreadFootprintCountResult loadInBackground() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		// There is no empty check or exception guard here. A null or empty reply is handled by the
		// catch inside parseResponse, while an exception from post itself leaves this method.
		return parseResponse(ApiClient.post("foot_print/get_unread_foot_print_count/", params, getContext()));
	}

}
