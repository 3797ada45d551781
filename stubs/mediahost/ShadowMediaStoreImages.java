// Stand-in for the device's media store reading a picture (Robolectric's own
// MediaStore.Images.Media.getBitmap answers a blank 100x100 bitmap, whatever the picture): a
// Robolectric shadow that decodes the picture behind the uri through the content resolver, as the
// device does, so a picked or cropped photo shows and is sent. Registered in robolectric.properties.
package mediahost;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
