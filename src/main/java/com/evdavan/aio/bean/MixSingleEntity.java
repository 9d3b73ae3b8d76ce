/*
 * Room entity for rows of "mix_table", each describing one saved mix with an icon, a name, a
 * favourite flag and time, a JSON string of its parts, and type, duration and url fields. Every
 * column carries an SQL default, so rows added without a value get the empty string, "[]" or 0.
 * Booleans are stored as integers, so "0" reads back as false. The list of MixEntity sits beside
 * the JSON column but is never stored, and nothing in this class converts one into the other.
 */
package com.evdavan.aio.bean;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.evdavan.aio.music.entity.MixEntity;

import java.util.ArrayList;
import java.util.List;

@Entity(tableName = "mix_table")
public class MixSingleEntity {

    @ColumnInfo(defaultValue = "")
    @NonNull
    private String icon = "";
    @ColumnInfo(defaultValue = "")
    @NonNull
    private String name = "";
    @ColumnInfo(defaultValue = "0")
    @NonNull
    private boolean fav = false;

    @ColumnInfo(defaultValue = "0", name = "fav_time")
    @NonNull
    private long favTime = 0;

    /**
     * This is the only persisted form of the mix parts. An empty mix is "[]" rather than an empty
     * string, matching the column default.
     */
    @ColumnInfo(defaultValue = "[]", name = "mix_json")
    @NonNull
    private String mixJson = "[]";

    @ColumnInfo(defaultValue = "0", name = "not_edit")
    @NonNull
    private boolean notEdit = false;

    @ColumnInfo(defaultValue = "")
    @NonNull
    private String url = "";

    @ColumnInfo(defaultValue = "0", name = "mix_type")
    @NonNull
    private int mixType = 0;

    @ColumnInfo(defaultValue = "0")
    @NonNull
    private int duration = 0;

    /**
     * With autoGenerate, an id of 0 on insert lets SQLite assign the next row id, which then
     * identifies the row for later updates.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;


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

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public long getFavTime() {
        return favTime;
    }

    public void setFavTime(long favTime) {
        this.favTime = favTime;
    }

    @Ignore
    private List<MixEntity> mix = new ArrayList<>();

    public List<MixEntity> getMix() {
        return mix;
    }

    public void setMix(List<MixEntity> mix) {
        this.mix = mix;
    }

    public String getMixJson() {
        return mixJson;
    }

    public void setMixJson(String mixJson) {
        this.mixJson = mixJson;
    }

    public boolean isNotEdit() {
        return notEdit;
    }

    public void setNotEdit(boolean notEdit) {
        this.notEdit = notEdit;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    public void setUrl(@NonNull String url) {
        this.url = url;
    }

    public int getMixType() {
        return mixType;
    }

    public void setMixType(int mixType) {
        this.mixType = mixType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
