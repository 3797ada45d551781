/*
 * A static-only helper that reads the device's ANDROID_ID from the secure settings through the
 * context's content resolver.
 */
package device;

import android.content.Context;
import android.provider.Settings;

public final class DeviceIdentifier {
    private DeviceIdentifier() {
    }

    /** The device's ANDROID_ID. */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
