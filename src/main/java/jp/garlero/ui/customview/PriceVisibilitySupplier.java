/*
 * A shared Kotlin no-argument function object that reads the price-display setting from AppConfig
 * on every call, so callers see the current value rather than a cached one.
 */
package jp.garlero.ui.customview;

import app.util.AppConfig;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * 料金表示の可否を設定から返す
 */
final class PriceVisibilitySupplier extends Lambda implements Function0 {
    public static final PriceVisibilitySupplier INSTANCE = new PriceVisibilitySupplier();

    PriceVisibilitySupplier() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Function0 returns Object, so the boolean is autoboxed.
        return this.isPriceVisible();
    }

    public final boolean isPriceVisible() {
        return AppConfig.INSTANCE.isPriceDisplayEnabled();
    }
}
