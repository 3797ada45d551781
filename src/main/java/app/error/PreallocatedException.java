package app.error;

public final class PreallocatedException extends LightException {

    /**
     * One shared instance is thrown from many places, so nothing should change its state after the
     * static block.
     */
    private static final PreallocatedException instance;

    static {
        instance = new PreallocatedException();
        // The empty trace is set explicitly because fillInStackTrace captures nothing for this
        // type.
        instance.setStackTrace(emptyStackTrace);
    }

    private PreallocatedException() {

        super();

    }

    // Shared instance, except under surefire tests where a fresh one is returned.
    public static PreallocatedException getInstance() {

        return surefireRunning ? new PreallocatedException() : instance;

    }

}
