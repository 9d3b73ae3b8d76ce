/*
 * Function1 bound to one MainActivity: invoke casts its argument to String, hands it to
 * onPurchaseCallback and returns null; a non-String argument throws ClassCastException.
 */
package com.evdavan.aio.activity;

import kotlin.jvm.functions.Function1;

public final class MainActivityStringCallback implements Function1 {
    public final MainActivity activity;

    public MainActivityStringCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        this.activity.onPurchaseCallback((String) value);
        return null;
    }
}
