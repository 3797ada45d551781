/*
 * Kotlin one-argument predicate that is true when a favorite user's ID is contained in the held
 * list.
 */
package jp.garlero.ui.activity;

import kotlin.jvm.internal.Lambda;

import java.util.List;

import favorite.FavoriteUserInfo;

import kotlin.jvm.functions.Function1;

final class IdContainsFilterK extends Lambda implements Function1 {
    final List ids;

    IdContainsFilterK(List ids) {
        super(1);
        this.ids = ids;
    }

    public final boolean matches(FavoriteUserInfo it) {
        return this.ids.contains(it.getUserId());
    }

    @Override
    public Object invoke(Object o) {
        // The cast makes any non-FavoriteUserInfo argument throw ClassCastException; the result is
        // returned boxed.
        return matches((FavoriteUserInfo) o);
    }
}
