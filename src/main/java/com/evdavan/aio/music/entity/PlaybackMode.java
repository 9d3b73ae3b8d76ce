package com.evdavan.aio.music.entity;

/**
 * How MusicPlayerUtils moves through its queue.
 */
public enum PlaybackMode {
    LIST,
    LOOP,
    RANDOM,
    SINGLE_SONG
}
