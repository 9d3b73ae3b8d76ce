/*
 * Gives an empty body to each start, progress, buffering, song, clock, error and close callback,
 * so it can stand in wherever a progress listener is required.
 */
package com.evdavan.aio.music.listenter;

import com.evdavan.aio.music.entity.SongInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses can override only the callbacks they care about; every other event reaching this
 * class is ignored.
 */
public class OnDefaultProgressListener implements OnProgressListener {
    @Override
    public void onStart() {

    }

    @Override
    public void onLongProgress(long duration, long current) {

    }

    @Override
    public void onStringProgress(@NotNull String duration, @NotNull String current) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onBufferingUpdate(int percent) {

    }

    @Override
    public void onCurrentSong(@Nullable SongInfo song) {

    }

    @Override
    public void clockTime(@NotNull String time) {

    }

    @Override
    public void onClose() {

    }

}
