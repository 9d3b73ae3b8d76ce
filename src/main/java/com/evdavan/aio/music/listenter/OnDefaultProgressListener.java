package com.evdavan.aio.music.listenter;

import com.evdavan.aio.music.entity.SongInfo;

import g.c.a.d_2;
import g.c.a.e_2;

/**
 * Every OnProgressListener callback is an empty no-op, so a subclass overrides only the callbacks
 * it needs.
 */
public class OnDefaultProgressListener implements OnProgressListener {
    @Override
    public void onStart() {

    }

    @Override
    public void onLongProgress(long duration, long current) {

    }

    @Override
    public void onStringProgress(@d_2 String duration, @d_2 String current) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onBufferingUpdate(int percent) {

    }

    @Override
    public void onCurrentSong(@e_2 SongInfo song) {

    }

    @Override
    public void clockTime(@d_2 String time) {

    }

    @Override
    public void onClose() {

    }

}
