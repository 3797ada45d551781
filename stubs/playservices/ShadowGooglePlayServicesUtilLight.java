// Stand-in for the device's Google Play services as the app asks after them
// (GooglePlayServicesUtil.isGooglePlayServicesAvailable): a Robolectric shadow saying that this
// device has them, as a phone with the Play Store does; Robolectric's device has none. Registered in
// robolectric.properties.
package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
public class ShadowGooglePlayServicesUtilLight {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // minApkVersion is ignored here, unlike the real check.
        return ConnectionResult.SUCCESS;
    }
}
