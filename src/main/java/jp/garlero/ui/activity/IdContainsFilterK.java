package jp.garlero.ui.activity;

import internal.LambdaBase;

import java.util.List;

import model.UserItem;

import functions.SingleArgFunction;

/**
 * Keeps the users whose id is in the given list.
 */
final class IdContainsFilterK extends LambdaBase implements SingleArgFunction {
    final List ids;

    IdContainsFilterK(List ids) {
        super(1);
        this.ids = ids;
    }

    public final boolean matches(UserItem it) {
        // Matching uses List.contains, so it relies on the ids' equals.
        return this.ids.contains(it.getUserId());
    }

    @Override
    public Object invoke(Object o) {
        return matches((UserItem) o);
    }
}
