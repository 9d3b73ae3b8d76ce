/*
 * Room entity for "music_entity" rows that hold one track's catalogue data. It also serves as a
 * SongInfo, so playback code can read it through that interface. The SongInfo getters return the
 * stored name, category, url and cover directly, and build the song id from lu_id and the music
 * type. The @Ignore fields (pos, musicType, mix) are not columns. A row read back from the table
 * therefore has pos 0, musicType MUSIC and an empty mix list until they are set again.
 */
package com.evdavan.aio.bean;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.evdavan.aio.music.entity.MixEntity;
import com.evdavan.aio.music.entity.MusicType;
import com.evdavan.aio.music.entity.SongInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

@Entity(tableName = "music_entity")
public class MusicEntity implements SongInfo {
    private String name = "";
    private String cateName = "";

    private int duration;//音频时长
    private int position;


    private boolean free;//是否免费
    private boolean newflag;//是否是最新
    private boolean unlock;
    private boolean fav;//是否收藏
    private String url = "";//音频地址
    private String cover = "";
    private String albumId = "";
    private String albumName = "";
    private String author = "";
    private String desc = "";

    /**
     * Numeric track id returned by getLuId; it also forms the first half of getSongId.
     */
    private int lu_id;
    @Ignore
    private int pos;

    /**
     * Defaults to MUSIC and is not persisted. Every loaded row reports MUSIC from getSongType and
     * in its song id unless setMusicType is called.
     */
    @Ignore
    private MusicType musicType = MusicType.MUSIC;

    @Ignore
    List<MixEntity> mix = new ArrayList<>();

    @PrimaryKey(autoGenerate = true)
    public long id;

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCateName(String cateName) {
        this.cateName = cateName;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setLuId(int lu_id) {
        this.lu_id = lu_id;
    }

    public void setMix(List<MixEntity> mix) {
        this.mix = mix;
    }

    public void setMusicType(MusicType musicType) {
        this.musicType = musicType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNewflag(boolean newflag) {
        this.newflag = newflag;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUnlock(boolean unlock) {
        this.unlock = unlock;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAuthor() {
        return author;
    }

    public String getCateName() {
        return cateName;
    }

    public String getCover() {
        return cover;
    }

    public String getDesc() {
        return desc;
    }

    public int getDuration() {
        return duration;
    }

    public int getLuId() {
        return lu_id;
    }

    public List<MixEntity> getMix() {
        return mix;
    }

    public MusicType getMusicType() {
        return musicType;
    }

    public String getName() {
        return name;
    }

    public int getPos() {
        return pos;
    }

    /**
     * Leaves out unlock, pos, musicType, mix and id, so two entities that print the same can still
     * differ in those fields.
     */
    @Override
    public String toString() {
        return "MusicEntity{" +
                "position=" + position +
                ", name='" + name + '\'' +
                ", duration=" + duration +
                ", free=" + free +
                ", newflag=" + newflag +
                ", cateName='" + cateName + '\'' +
                ", fav=" + fav +
                ", url='" + url + '\'' +
                ", cover='" + cover + '\'' +
                ", albumId='" + albumId + '\'' +
                ", albumName='" + albumName + '\'' +
                ", author='" + author + '\'' +
                ", desc='" + desc + '\'' +
                ", lu_id=" + lu_id +
                '}';
    }

    public int getPosition() {
        return position;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFav() {
        return fav;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isNewflag() {
        return newflag;
    }

    public boolean isUnlock() {
        return unlock;
    }

    @NotNull
    @Override
    public String getSongName() {
        return name;
    }

    /**
     * Returns 0 for every entity, whatever pos or position hold.
     */
    @Override
    public int getSongIndex() {
        return 0;
    }

    @NotNull
    @Override
    public String getSongCateName() {
        return cateName;
    }

    /**
     * Returns the same list reference held in mix, so changes made by the caller show up in this
     * entity.
     */
    @Nullable
    @Override
    public List<MixEntity> getSongMix() {
        return mix;
    }

    @NotNull
    @Override
    public String getSongUrl() {
        return url;
    }

    /**
     * Joins lu_id and the type value with an underscore. For example, lu_id 12 gives "12_"
     * followed by musicType.getValue(), so the same lu_id yields different ids for different
     * types.
     */
    @NonNull
    @Override
    public String getSongId() {
        return lu_id + "_" + musicType.getValue() + "";
    }

    @NotNull
    @Override
    public MusicType getSongType() {
        return musicType;
    }

    @NotNull
    @Override
    public String getSongCover() {
        return cover;
    }
}
