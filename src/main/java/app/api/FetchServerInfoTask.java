/*
 * Posts the app's version name to the server-information endpoint on a background thread and
 * passes the parsed ServerInfo to a callback on the main thread. Parsing is delegated to
 * ServerInfo.parseServerInfo. An empty reply is not parsed; it produces a default-constructed
 * ServerInfo instead.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.loader.ServerInfoLoader;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.network.ApiClient;

import app.util2.AppVersion;

public class FetchServerInfoTask extends AsyncTask<Long, Void, ServerInfoLoader.ServerInfo> {
	private Context context;
	
	private FetchServerInfoCallback listener;
	
	public FetchServerInfoTask(Context context, FetchServerInfoCallback callback) {
		super();
		this.context = context;
		this.listener = callback;
	}
	
	/**
	 * The Long arguments are ignored; the request is built only from the context given to the
	 * constructor.
	 */
	@Override
	protected ServerInfoLoader.ServerInfo doInBackground(Long... arg0) {
		try{
			String result = "";
			ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
			
            String appVersion = AppVersion.getVersionName(context); 
            args.add(new BasicNameValuePair("app_version", appVersion));
            result = ApiClient.post("server/informations_android", args, this.context);
			
			// The listener cannot tell an empty reply from a failed request, because both produce
			// a default ServerInfo.
			if (TextUtils.isEmpty(result)) {
				return new ServerInfoLoader.ServerInfo();
			}else{
				return ServerInfoLoader.ServerInfo.parseServerInfo(result);
			}
		}catch(Exception e){
			//エラー時は空のServerInfoを返す
			return new ServerInfoLoader.ServerInfo();
		}
	}
	
	@Override
	protected void onPostExecute(ServerInfoLoader.ServerInfo result) {
		super.onPostExecute(result);
		// onPostExecute runs on the main thread, so the callback may touch UI state.
		listener.onResult(result);
	}
	
	public interface FetchServerInfoCallback{
		public void onResult(ServerInfoLoader.ServerInfo result);
	}
}
