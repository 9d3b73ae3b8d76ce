/*
 * Two Room entities for a category screen. The outer class is a row of "music_category" with a
 * category id, a name and a sort position. The nested MusicFragmentList is a row of
 * "music_category_list" describing one item under a category. As the @Relation annotations
 * declare, items match their category through cate_id and match tracks through album_id against
 * MusicEntity.albumId. Both child lists are @Ignore fields, so neither is a column; each is held
 * only in memory through setData or setMusicSet. Each item is also a MultiItemEntity that hands
 * its stored type to a multi-type list adapter.
 */
package com.evdavan.aio.bean;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.Relation;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.evdavan.aio.music.entity.MixEntity;

import java.util.ArrayList;
import java.util.List;

@Entity(tableName = "music_category")
public class MusicFragmentListEntity {
    /**
     * Key shared with MusicFragmentList.cate_id. An empty string is stored when no id is set.
     */
    private String cate_id = "";

    private String name = "";//类名字

    private int position = 0;
    /**
     * Not stored and never initialised, so getData returns null until setData is called.
     */
    @Ignore
    @Relation(parentColumn = "cate_id", entityColumn = "cate_id", entity = MusicFragmentList.class)
    private List<MusicFragmentList> data;

    @PrimaryKey(autoGenerate = true)
    public long id;

    public String getCateId() {
        return cate_id;
    }

    public List<MusicFragmentList> getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public void setCateId(String cate_id) {
        this.cate_id = cate_id;
    }

    public void setData(List<MusicFragmentList> data) {
        this.data = data;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * One item row under a category. Besides track-like fields, it carries an avatar, a favourite
     * time and a view type.
     */
    @Entity(tableName = "music_category_list")
    public static class MusicFragmentList implements MultiItemEntity {
        private String name = "";
        private String cateName = "";

        private int duration;//音频时长
        private int position;


        private boolean free;//是否免费
        private boolean newflag;//是否是最新
        private boolean unlock;//是否解锁
        private boolean fav;//是否收藏
        private String url = "";//音频地址
        private String cover = "";
        private String album_id = "";
        private String author = "";
        private String desc = "";
        private String avatar = "";
        /**
         * Boxed Long column, so setFavTime(null) stores SQL NULL and getFavTime then returns null.
         * Unboxing that result would throw.
         */
        @ColumnInfo(name = "fav_time")
        private Long favTime = 0L;

        private int lu_id;
        /**
         * Returned from getItemType; the multi-type adapter picks the item's layout from this
         * value.
         */
        private int type; //当前item的类型

        /**
         * Not stored. It starts empty on each new or loaded item, and setMix replaces the list
         * reference.
         */
        @Ignore
        List<MixEntity> mix = new ArrayList<>();

        private String cate_id = "";

        /**
         * Not stored and null until setMusicSet. The relation links album_id here to
         * MusicEntity.albumId.
         */
        @Ignore
        @Relation(parentColumn = "album_id", entityColumn = "albumId", entity = MusicEntity.class)
        private List<MusicEntity> musicSet;

        /**
         * Not stored, so every item read from the table reports false here.
         */
        @Ignore
        private boolean mixDefault = false;// 是否是默认的混合

        @PrimaryKey(autoGenerate = true)
        public long id;

        public void setCateName(String cateName) {
            this.cateName = cateName;
        }

        public void setCateId(String cate_id) {
            this.cate_id = cate_id;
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

        public void setFavTime(Long favTime) {
            this.favTime = favTime;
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

        public void setMixDefault(boolean mixDefault) {
            this.mixDefault = mixDefault;
        }

        public void setMusicSet(List<MusicEntity> musicSet) {
            this.musicSet = musicSet;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNewflag(boolean newflag) {
            this.newflag = newflag;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setUnlock(boolean unlock) {
            this.unlock = unlock;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public int getItemType() {
            return type;
        }

        public String getAlbumId() {
            return album_id;
        }

        public String getAuthor() {
            return author;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getCateName() {
            return cateName;
        }

        public String getCateId() {
            return cate_id;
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

        public Long getFavTime() {
            return favTime;
        }

        public int getLuId() {
            return lu_id;
        }

        public List<MixEntity> getMix() {
            return mix;
        }
        public List<MusicEntity> getMusicSet() {
            return musicSet;
        }

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }

        public int getType() {
            return type;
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

        public boolean isMixDefault() {
            return mixDefault;
        }

        public boolean isNewflag() {
            return newflag;
        }

        public boolean isUnlock() {
            return unlock;
        }

        public void setAlbumId(String album_id) {
            this.album_id = album_id;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}
