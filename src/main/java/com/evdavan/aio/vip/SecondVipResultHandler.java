/*
 * Passes the Integer return code from VipPriceHelper's activity-result handling to
 * SecondVipActivity.handleActivityResultCallback, and returns null.
 */
package com.evdavan.aio.vip;

import kotlin.jvm.functions.Function1;

public final class SecondVipResultHandler implements Function1 {

    public final SecondVipActivity activity;

    public SecondVipResultHandler(SecondVipActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object arg) {
        this.activity.handleActivityResultCallback((Integer) arg);
        return null;
    }
}
