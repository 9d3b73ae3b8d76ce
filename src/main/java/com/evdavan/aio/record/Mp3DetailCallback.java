/*
 * Adapts Mp3DetailView.onRewardedAdComplete to a Kotlin Function0 and passes along the wrapped
 * callback. invoke returns null.
 */
package com.evdavan.aio.record;

import kotlin.jvm.functions.Function0;

public final class Mp3DetailCallback implements Function0 {
    public final Function0 callback;
    public final Mp3DetailView detail;

    public Mp3DetailCallback(Mp3DetailView detail, Function0 callback) {
        this.detail = detail;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        this.detail.onRewardedAdComplete(this.callback);
        return null;
    }
}
