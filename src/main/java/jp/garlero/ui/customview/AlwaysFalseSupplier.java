/*
 * A shared Kotlin no-argument function object whose invoke yields false on every call, for callers
 * that expect a Function0.
 */
package jp.garlero.ui.customview;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * 常にfalseを返す
 */
final class AlwaysFalseSupplier extends Lambda implements Function0 {
    public static final AlwaysFalseSupplier INSTANCE = new AlwaysFalseSupplier();

    AlwaysFalseSupplier() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Function0 returns Object, so the primitive from flag() is autoboxed to Boolean.
        return this.flag();
    }

    public final boolean flag() {
        return false;
    }
}
