/*
 * Reads the app's version code and name from the package manager once and keeps both in static
 * fields, so later calls skip the lookup; the synchronized methods keep concurrent first calls
 * from racing.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {
    /**
     * -1 means not loaded yet; a failed lookup leaves it there, so the next call tries again.
     */
    private static int versionCode = -1;
    private static String versionName;

    public static synchronized int getVersionCode(Context context) {
        if (versionCode >= 0) {
            return versionCode;
        }
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
            return versionCode;
        } catch (Exception e) {
            // Failure returns 0 without caching it.
            return 0;
        }
    }

    public static synchronized String getVersionName(Context context) {
        if (versionName != null) {
            return versionName;
        }
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
            return versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
