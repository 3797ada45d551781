/*
 * Captures a full generic Type, such as List<String>, at runtime, along with its raw class. A
 * token is built either from a subclass that names the type argument or from a Type or Class given
 * directly. Both paths canonicalize the type with Gson's internal helpers, and equality and
 * hashing go by that type.
 */
package typetoken;

import com.google.gson.internal.$Gson$Preconditions;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TypeToken<T> {
    final Class<? super T> rawType;
    final Type type;
    // Computed once from the canonical type, since the token never changes after construction.
    final int hashCode;

    // For anonymous subclasses such as new TypeToken<List<String>>() {}, the argument is read from
    // the subclass's generic superclass.
    protected TypeToken() {
        type = getSuperclassTypeParameter(getClass());
        rawType = (Class<? super T>) com.google.gson.internal.$Gson$Types.getRawType(type);
        hashCode = type.hashCode();
    }

    @SuppressWarnings("unchecked")
    TypeToken(Type type) {
        this.type = com.google.gson.internal.$Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
        this.rawType = (Class<? super T>) com.google.gson.internal.$Gson$Types.getRawType(this.type);
        this.hashCode = this.type.hashCode();
    }


    public static <T> TypeToken<T> get(Class<T> type) {
        return new TypeToken<T>(type);
    }

    public static TypeToken<?> get(Type type) {
        return new TypeToken<>(type);
    }

    static Type getSuperclassTypeParameter(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A subclass that extends TypeToken without a type argument has a plain Class as its
        // superclass, and is refused here.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return com.google.gson.internal.$Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken<?>
                && com.google.gson.internal.$Gson$Types.equals(type, ((TypeToken<?>) o).type);
    }

    @Override
    public final int hashCode() {
        return hashCode;
    }

    @Override
    public final String toString() {
        return com.google.gson.internal.$Gson$Types.typeToString(type);
    }
}
