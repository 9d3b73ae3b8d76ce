/*
 * Adapts a Kotlin one-argument callback to the activity: invoke casts its argument to AuthAccount,
 * passes it to onHmsAccount and returns null.
 */
package com.evdavan.aio.vip;

import com.huawei.hms.support.account.result.AuthAccount;

import kotlin.jvm.functions.Function1;

public final class AuthAccountHandler implements Function1 {

    public final CommonVipActivity activity;

    public AuthAccountHandler(CommonVipActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object arg) {
        this.activity.onHmsAccount((AuthAccount) arg);
        return null;
    }
}
