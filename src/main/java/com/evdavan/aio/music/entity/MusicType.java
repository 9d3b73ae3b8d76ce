package com.evdavan.aio.music.entity;

/**
 * Kind of a queued song. The value is the suffix of SongInfo.getSongId() ("luId_value"), so a saved
 * mix with luId N has the id "N_1".
 */
public enum MusicType {
    MUSIC(0),
    MIX(1);

    private final int value;

    MusicType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
