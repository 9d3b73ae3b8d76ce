/*
 * Stateless Function0 shared through INSTANCE whose invoke calls the static
 * MainActivity.onAppOpenAdClosed and returns null; it holds no activity reference.
 */
package com.evdavan.aio.activity;

import kotlin.jvm.functions.Function0;

public final class MainActivityVoidAction implements Function0 {
    public static final MainActivityVoidAction INSTANCE = new MainActivityVoidAction();

    private MainActivityVoidAction() {
    }

    @Override
    public final Object invoke() {
        MainActivity.onAppOpenAdClosed();
        return null;
    }
}
