package com.evdavan.aio.music.entity;

/**
 * One part of a saved mix, stored as JSON in mix_table.mix_json: the part's local audio file, its
 * icon and the volume it was mixed at.
 */
public class MixEntity {
    private int mixId;
    private String name = "";
    private String cover = "";
    private String path = "";
    private float volume = 1f;

    public int getMixId() {
        return mixId;
    }

    public void setMixId(int mixId) {
        this.mixId = mixId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
