/*
 * Room entity for the rows of mix_part_table. Each row stores a group id, icon, name, url, and pro
 * and download flags, with SQL defaults for rows that omit them; the flags are stored as integers,
 * with "0" as their default. The loading, check and color fields are marked @Ignore, so they exist
 * only in memory and return to their initial values whenever a row is read.
 */
package com.evdavan.aio.bean;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "mix_part_table")
public class MixPartEntity {

    /**
     * With autoGenerate, Room assigns the id on insert when it is 0, so new objects should leave
     * it unset.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * 分组id
     */
    @NonNull
    @ColumnInfo(defaultValue = "0")
    private int mix_id;

    /**
     * 图标地址
     */
    @NonNull
    @ColumnInfo(defaultValue = "")
    private String icon = "";

    /**
     * 名称
     */
    @NonNull
    @ColumnInfo(defaultValue = "")
    private String name = "";

    /**
     * 地址
     */
    @NonNull
    @ColumnInfo(defaultValue = "")
    private String url = "";

    /**
     * 是否是付费项目（pro）
     */
    @NonNull
    @ColumnInfo(defaultValue = "0")
    private boolean pro = false;

    /**
     * 是否是下载
     */
    @NonNull
    @ColumnInfo(defaultValue = "0")
    private boolean download = false;

    /**
     * The in-memory loading and check flags start false on every object, including each one read
     * back from the table.
     */
    @Ignore
    private boolean loading = false;

    @Ignore
    private boolean check = false;

    /**
     * Holds -1 until setColor is called, and every instance read from the table starts at -1
     * again.
     */
    @Ignore
    private int color = -1;


    public int getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    public long getId() {
        return id;
    }

    public int getMixId() {
        return mix_id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCheck() {
        return check;
    }

    public boolean isDownload() {
        return download;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isPro() {
        return pro;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * A nonzero id set here is inserted as given instead of being generated.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setMixId(int mix_id) {
        this.mix_id = mix_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
