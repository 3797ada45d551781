// Stand-in for the push registration token that Google Play services hands to Firebase Messaging
// (FirebaseMessaging.getToken): a Robolectric shadow answering this device's token, made once per
// process, as the device's Play services would; Robolectric's device has no Play services to ask.
// Registered in robolectric.properties.
package playservices;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {
    public static final String DEVICE_TOKEN = "device-" + UUID.randomUUID();

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(DEVICE_TOKEN);
    }
}
