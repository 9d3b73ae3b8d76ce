/*
 * Function0 bound to one MusicListActivity; each invoke calls that activity's setupRewardAd and
 * returns null, letting Kotlin code trigger it.
 */
package com.evdavan.aio.activity;

import kotlin.jvm.functions.Function0;

public final class MusicListCallback implements Function0 {
    public final MusicListActivity activity;

    public MusicListCallback(MusicListActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        this.activity.setupRewardAd();
        return null;
    }
}
