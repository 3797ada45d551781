// Stand-in for the device's compositor behind every SurfaceView (Robolectric's device has none, so
// a SurfaceView's holder never reports a surface and gives no canvas): a Robolectric shadow whose
// holder tells its callbacks that the surface is created once the view is laid out with a size,
// and whose lockCanvas gives a canvas of the view's size. Registered in robolectric.properties.
package surfacehost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDeviceSurface extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() == 0) return;
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Only surfaceCreated is called here; Android follows it with surfaceChanged and
                // calls surfaceDestroyed when the surface goes.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
            }
        });
    }
}
