package app.function;

/**
 * Function interface with a variable number of arguments.
 * @param <R> result
 */
public interface VarargFunction<R> {
    /**
     * Argument count, order and types are not checked here, so callers and implementers must agree
     * on them.
     */
    R invoke(Object... args);
}
