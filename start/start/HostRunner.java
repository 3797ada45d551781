package start;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the app's host, as a device starts it: the manifest's content providers
 * (Firebase's and AndroidX startup's initialisers, the file provider) are installed before the
 * Application's onCreate, which Robolectric leaves out by default.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // These methods are looked up by name, so a Robolectric without them fails here at run
        // time. The flag must be set before super.beforeTest builds the application.
        Object testEnvironment = sandbox.getClass().getMethod("getTestEnvironment").invoke(sandbox);
        testEnvironment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(testEnvironment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** The device's own TabHost and TabSpec, for every test (Robolectric's shadow calls the tab listener on every setCurrentTab). */
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        // Robolectric's own extra shadows are kept, and these two are added to them.
        List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
        shadows.add(DeviceTabHost.class);
        shadows.add(DeviceTabSpec.class);
        return shadows.toArray(new Class<?>[0]);
    }

    @Implements(android.widget.TabHost.class)
    public static class DeviceTabHost extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }
}
