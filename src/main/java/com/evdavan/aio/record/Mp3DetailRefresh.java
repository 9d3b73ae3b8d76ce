/*
 * Lets Kotlin code trigger Mp3DetailRefresher.refresh through Function0, with invoke returning
 * null.
 */
package com.evdavan.aio.record;

import kotlin.jvm.functions.Function0;

public final class Mp3DetailRefresh implements Function0 {
    public final Mp3DetailView.Mp3DetailRefresher detail;

    public Mp3DetailRefresh(Mp3DetailView.Mp3DetailRefresher detail) {
        this.detail = detail;
    }

    @Override
    public final Object invoke() {
        this.detail.refresh();
        return null;
    }
}
