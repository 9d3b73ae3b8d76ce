/*
 * Function1 bound to one MainActivity: invoke casts its argument to Boolean and forwards it to
 * onAdResultCallback, returning null; a non-Boolean argument throws ClassCastException.
 */
package com.evdavan.aio.activity;

import kotlin.jvm.functions.Function1;

public final class MainActivityBooleanCallback implements Function1 {
    public final MainActivity activity;

    public MainActivityBooleanCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        this.activity.onAdResultCallback((Boolean) value);
        return null;
    }
}
