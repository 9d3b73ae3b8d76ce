package com.evdavan.aio.music.listenter;

import com.evdavan.aio.music.entity.SongInfo;

/**
 * Player state pushed by MusicPlayerUtils to the screens (see OnDefaultProgressListener).
 */
public interface OnProgressListener {
    void onStart();

    void onLongProgress(long duration, long current);

    void onStringProgress(String duration, String current);

    void onError();

    void onBufferingUpdate(int percent);

    void onCurrentSong(SongInfo song);

    void clockTime(String time);

    void onClose();
}
