/*
 * Opens GarleroService073 and checks its four round views, two white and then two black. It then
 * presses the screen's button. The holder gains a GarleroService062 child with an animation, and
 * the button shows that the animation has started and disables itself. The child's ten bubble
 * markers are then followed through one 5 s cycle on the main looper's clock.
 */
package jp.garlero.garleroService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;
import java.util.List;

import app.pager.CircleMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.garlero.R;
import start.HostRunner;

@RunWith(HostRunner.class)
public class GarleroService073Test {

    @Test
    public void showsTwoWhiteAndTwoBlackCirclesAndTheButtonStartsTheBubbleAnimationOnce() throws Exception {
        Activity screen = Robolectric.buildActivity(GarleroService073.class).setup().get();

        // The ids and the expected colours pair up by index, so the first two views must be white
        // and the last two black.
        int[] ids = {R.id.aaa_garlero_service_071_1, R.id.aaa_garlero_service_071_2, R.id.aaa_garlero_service_071_3, R.id.aaa_garlero_service_071_4};
        int[] colors = {Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK};
        for (int i = 0; i < 4; i++) {
            GradientDrawable circle = (GradientDrawable) screen.findViewById(ids[i]).getBackground();
            assertEquals(GradientDrawable.OVAL, circle.getShape());
            // Each background is an oval GradientDrawable, and its solid colour is read from the
            // default state of its colour list.
            assertEquals(colors[i], circle.getColor().getDefaultColor());
        }

        Button button = screen.findViewById(R.id.aaa_garlero_service_068_2);
        button.performClick();

        GarleroService066 holder = screen.findViewById(R.id.aaa_garlero_service_068_1);
        assertTrue(holder.getChildAt(0) instanceof GarleroService062);
        assertNotNull(holder.getChildAt(0).getAnimation());
        assertEquals("the animation has started", button.getText().toString());
        // After one press the button is disabled, so it can no longer be tapped to start another
        // animation.
        assertFalse(button.isEnabled());

        // ten bubbles start above the holder; a 5 s cycle moves each down by twice its height
        List<CircleMarker> bubbles = ((GarleroService062) holder.getChildAt(0)).getShapes();
        assertEquals(10, bubbles.size());
        float[] start = new float[10];
        for (int i = 0; i < 10; i++) {
            RectF bounds = bubbles.get(i).getBounds();
            start[i] = bounds.centerY();
            // Each bubble starts with its centre above the holder's top edge and horizontally
            // within the holder's width.
            assertTrue(bounds.toString(), start[i] < 0 && bounds.centerX() >= 0 && bounds.centerX() < holder.getWidth());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 s each centre has moved down by twice the holder's height, within half a pixel;
        // in a holder 100 px high, a centre at -20 moves to 180.
        for (int i = 0; i < 10; i++) assertEquals(start[i] + 2 * holder.getHeight(), bubbles.get(i).getBounds().centerY(), 0.5f);
    }
}
