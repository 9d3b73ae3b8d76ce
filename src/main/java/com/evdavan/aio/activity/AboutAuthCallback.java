/*
 * Adapts AboutActivity to a Kotlin one-argument function: invoke casts its argument to
 * AuthAccount, passes it to onAccountSignedIn on the held activity, and returns null.
 */
package com.evdavan.aio.activity;

import com.huawei.hms.support.account.result.AuthAccount;

import kotlin.jvm.functions.Function1;

public final class AboutAuthCallback implements Function1 {
    public final AboutActivity activity;

    public AboutAuthCallback(AboutActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        this.activity.onAccountSignedIn((AuthAccount) value);
        return null;
    }
}
