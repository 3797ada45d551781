package app.function;

import kotlin.Function;

/**
 * Mapping type with a variable number of arguments
 * @param <R> result (or "mapped" object)
 */
public interface VarargMappingFunction<R> extends VarargFunction<R>, Function<R> {
}
