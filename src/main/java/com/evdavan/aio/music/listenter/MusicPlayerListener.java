package com.evdavan.aio.music.listenter;

/**
 * Callbacks of MusicPlayService to MusicPlayerUtils.
 */
public interface MusicPlayerListener {
    void onCompletion();

    void bufferingProgress(int percent);

    void onError();

    void onStart();
}
