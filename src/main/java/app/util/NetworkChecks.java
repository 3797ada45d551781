/*
 * Reports whether the device's active network is Wi-Fi, using the ConnectivityManager NetworkInfo
 * API through a shared Companion object.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.garlero.util.app.CustomApplication;

public final class NetworkChecks {
    
    public static final companion Companion = new companion();
    
    public static final class companion {
        private companion() {}
        
        /** Wi-Fiに接続しているか */
        public boolean isWifiConnected(){
            Object objectCm = CustomApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager connectivityManager = objectCm instanceof ConnectivityManager ? (ConnectivityManager) objectCm : null;
            NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            // Every step tolerates null, so a missing service or no active network yields false
            // instead of an exception. A connected mobile or other non-Wi-Fi network also yields
            // false.
            return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }
}
