package com.evdavan.aio.bean;

import android.media.MediaPlayer;

/**
 * One looping part player of the mix editor (MixPlayerUtils): the part it plays, its local file,
 * tint and volume.
 */
public class MixPlayerEntity {
    private int mixId;
    private String icon = "";
    private String name = "";
    private int color = -1;
    private String path = "";
    private float volume = 1f;
    private final MediaPlayer player = new MediaPlayer();

    public int getMixId() {
        return mixId;
    }

    public void setMixId(int mixId) {
        this.mixId = mixId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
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

    /**
     * Also applied to the player, so a change is heard at once.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume, volume);
    }

    public MediaPlayer getPlayer() {
        return player;
    }
}
