/*
 * Forwards each invoke call to the activity's onRestoreMessage after casting the argument to
 * Message, and returns null.
 */
package com.evdavan.aio.vip;

import android.os.Message;

import kotlin.jvm.functions.Function1;

// Anonymous message handler wrapper
public final class MessageHandlerInvoker implements Function1 {

    public final CommonVipActivity activity;

    public MessageHandlerInvoker(CommonVipActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object arg) {
        this.activity.onRestoreMessage((Message) arg);
        return null;
    }
}
