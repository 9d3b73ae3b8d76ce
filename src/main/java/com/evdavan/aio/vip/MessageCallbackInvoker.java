/*
 * Bridges a Kotlin one-argument callback to the activity's billing-flow handler: invoke casts its
 * argument to Message and forwards it with the ResultCallback captured at construction.
 */
package com.evdavan.aio.vip;

import android.os.Message;

import com.evdavan.aio.vip.hms.ResultCallback;

import kotlin.jvm.functions.Function1;

public final class MessageCallbackInvoker implements Function1 {

    public final CommonVipActivity activity;
    public final ResultCallback callback;

    public MessageCallbackInvoker(CommonVipActivity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object arg) {
        this.activity.onBillingFlowResult(this.callback, (Message) arg);
        return null;
    }
}
