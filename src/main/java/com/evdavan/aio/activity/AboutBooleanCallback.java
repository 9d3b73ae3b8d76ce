/*
 * Wraps AboutActivity.onLoginResult as a Kotlin Function1: invoke casts the argument to Boolean,
 * forwards it to the held activity and returns null.
 */
package com.evdavan.aio.activity;

import kotlin.jvm.functions.Function1;

public final class AboutBooleanCallback implements Function1 {
    public final AboutActivity activity;

    public AboutBooleanCallback(AboutActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        this.activity.onLoginResult((Boolean) value);
        return null;
    }
}
