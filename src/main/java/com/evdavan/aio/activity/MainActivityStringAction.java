/*
 * Stateless Function1 shared through INSTANCE: invoke casts its argument to String, passes it to
 * the static MainActivity.onNonConsumableResult, and returns null.
 */
package com.evdavan.aio.activity;

import kotlin.jvm.functions.Function1;

public final class MainActivityStringAction implements Function1 {
    public static final MainActivityStringAction INSTANCE = new MainActivityStringAction();

    private MainActivityStringAction() {
    }

    @Override
    public final Object invoke(Object value) {
        MainActivity.onNonConsumableResult((String) value);
        return null;
    }
}
