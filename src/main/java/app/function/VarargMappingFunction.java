package app.function;

import mapper.Mapper;

/**
 * Mapping type with a variable number of arguments
 * @param <R> result (or "mapped" object)
 */
public interface VarargMappingFunction<R> extends VarargFunction<R>, Mapper<R> {
}
