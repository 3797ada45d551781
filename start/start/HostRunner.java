package start;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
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
        Object testEnvironment = sandbox.getClass().getMethod("getTestEnvironment").invoke(sandbox);
        testEnvironment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(testEnvironment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
