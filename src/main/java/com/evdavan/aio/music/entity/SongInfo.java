package com.evdavan.aio.music.entity;

import java.util.List;

/**
 * A song of the player's queue, as MusicPlayerUtils and MusicPlayService see it.
 */
public interface SongInfo {
    String getSongName();

    int getSongIndex();

    String getSongCateName();

    /**
     * The parts played together when getSongType() is MIX.
     */
    List<MixEntity> getSongMix();

    String getSongUrl();

    /**
     * Unique key of the song in the queue ("luId_typeValue").
     */
    String getSongId();

    MusicType getSongType();

    String getSongCover();
}
