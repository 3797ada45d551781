package start;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app the way the Android host does under Robolectric: launches an activity, runs the
 * main looper while the app's loaders work on their threads, runs each service the app starts, and
 * starts each activity the app asks for, so that the screen on top is the one a person would see.
 */
public final class AppDriver {

    /**
     * Oldest first, and entries are never removed. Destroyed screens stay, so top() and
     * nextStarted() scan from the end.
     */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Launches WelcomeActivity through its launcher intent and follows the screens it opens. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
    }

    /** Starts the activity of the intent, then every activity started after it, until none comes. */
    public Activity start(Intent intent) {
        try {
            // A missing class is rethrown unchecked, so a bad intent fails the run instead of
            // being skipped.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // As on a device, the screen that was in front is paused when another comes up.
            for (ActivityController<? extends Activity> below : screens) if (below.get().isResumed()) below.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            screens.add(controller);
            // follow() may call start() again, so each screen the app opens nests one more call.
            return follow();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the looper until the app starts another activity (which is then started) or goes quiet.
     * When the screen in front finished (its back), it goes and the one below comes back to the front.
     */
    public Activity follow() {
        // The 3 s window restarts with each new screen, because start() re-enters follow().
        long quietUntil = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < quietUntil) {
            settle(50);
            Intent next = nextStarted();
            // getNextStartedActivity consumes the intent, so an intent with no component is
            // dropped here and never started.
            if (next != null && next.getComponent() != null) {
                return start(next);
            }
            closeFinished();
        }
        return top();
    }

    /** As on a device: the finished front screen is paused, the one below resumed, then the finished one stopped and destroyed. */
    private void closeFinished() {
        ActivityController<? extends Activity> front = null;
        // The front is the newest screen not yet destroyed, which may already be finishing.
        for (ActivityController<? extends Activity> screen : screens) if (!screen.get().isDestroyed()) front = screen;
        if (front == null || !front.get().isFinishing()) return;
        if (front.get().isResumed()) front.pause();
        // With the front finishing, top() gives the newest screen below it that is not finishing.
        Activity below = top();
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == below && !below.isFinishing() && !below.isResumed()) screen.resume();
        }
        // Stop and destroy come after the one below resumes, the order a device uses.
        front.stop().destroy();
    }

    /** Runs the main looper for about the given time, letting background loaders post back and the app's services run. */
    public static void settle(long millis) {
        long until = System.currentTimeMillis() + millis;
        do {
            // Loaders run on real threads, so the sleep below gives them time to post back, and
            // idle() runs what they posted.
            shadowOf(Looper.getMainLooper()).idle();
            // Handling a service may start another, so the loop drains until none is left.
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) run(service);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < until);
        // One more pass runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs a service the app started (its IntentService) with the intent it gave: it handles it and ends. One named
     * by no component (Play services' own, absent from this device) is left, as the host would.
     */
    private static void run(Intent intent) {
        if (intent.getComponent() == null) return;
        try {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Intent nextStarted() {
        // The newest screen is asked first. Starts made through the application context are
        // checked last.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Intent next = shadowOf(screens.get(i).get()).getNextStartedActivity();
            if (next != null) return next;
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The activity on top: the newest one not finishing. */
    public Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        // If every screen is finishing, the newest is still returned. The result is null only when
        // nothing was started.
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** The texts of the visible text views of the activity, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out.
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
