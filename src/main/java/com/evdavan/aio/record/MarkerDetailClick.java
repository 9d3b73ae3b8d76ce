/*
 * Wraps a click listener and its view as a Kotlin Function0, so invoking it calls
 * onItemClick(view) and returns null.
 */
package com.evdavan.aio.record;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class MarkerDetailClick implements Function0 {
    public final Mp3DetailView.Mp3DetailClickListener detail;
    public final View view;

    public MarkerDetailClick(Mp3DetailView.Mp3DetailClickListener detail, View view) {
        this.detail = detail;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        this.detail.onItemClick(this.view);
        return null;
    }
}
