package app.function;

import resolver.Resolver;

/**
 * Dual mapping and lookup type
 * @param <T> type of arguments
 * @param <V> type of result
 */
public interface LookupFunction<T, V> extends MessageSummaryTable<V>, Resolver<T, V> {

    /**
     * VarargMappingFunction is used as a raw type, so invoke on a Mapping returns Object.
     */
    public interface Mapping<T, V> extends VarargMappingFunction, Resolver<T, V> {
    }

    Mapping<T, V> asMapping();

    V get(T key);
}
