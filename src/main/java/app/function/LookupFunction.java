package app.function;

import kotlin.jvm.functions.Function1;

/**
 * Dual mapping and lookup type
 * @param <T> type of arguments
 * @param <V> type of result
 */
public interface LookupFunction<T, V> extends kotlin.reflect.KProperty<V>, Function1<T, V> {

    /**
     * VarargMappingFunction is used as a raw type, so invoke on a Mapping returns Object.
     */
    public interface Mapping<T, V> extends VarargMappingFunction<V>, Function1<T, V> {
    }

    Mapping<T, V> asMapping();

    V get(T key);
}
