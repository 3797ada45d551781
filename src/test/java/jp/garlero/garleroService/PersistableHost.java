package jp.garlero.garleroService;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts a demo screen as the host does for an activity its manifest entry declares with
 * persistableMode="persistAcrossReboots": onCreate gets a PersistableBundle. Robolectric's
 * ActivityController.create has no form that passes one, and its ActivityInfo leaves
 * persistableMode at 0, so the entry is read from the manifest itself.
 */
final class PersistableHost {

    static <T extends Activity> ActivityController<T> start(Class<T> type) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type);
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        PersistableBundle state = manifest.matches("(?s).*\"" + type.getName() + "\" android:persistableMode=\"persistAcrossReboots\".*")
                ? new PersistableBundle() : null;
        shadowOf(Looper.getMainLooper()).runPaused(() ->
                InstrumentationRegistry.getInstrumentation().callActivityOnCreate(controller.get(), null, state));
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Empties a process-wide round history (PairHistory, PairRegistry), as a new process has it. */
    static void clear(Class<?> history) throws Exception {
        Field pairs = history.getDeclaredField("pairs");
        pairs.setAccessible(true);
        ((List<?>) pairs.get(null)).clear();
    }
}
