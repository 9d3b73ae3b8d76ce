/*
 * Wraps AlbumListActivity.showRewardedAd as a Kotlin no-argument Function0; each invoke calls it
 * on the held activity and returns null.
 */
package com.evdavan.aio.activity;

import kotlin.jvm.functions.Function0;

public final class AlbumListCallback implements Function0 {
    public final AlbumListActivity activity;

    public AlbumListCallback(AlbumListActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        this.activity.showRewardedAd();
        return null;
    }
}
