/*
 * Plain holder, not a Room table, that groups a category's id and name with two lists. One list
 * holds albums, each carrying its own tracks; the other holds tracks listed directly under the
 * category. No field has an initial value, so every string and list is null and every position is
 * 0 until its setter runs. Getters return the stored list references as they are, so callers share
 * them and can modify them.
 */
package com.evdavan.aio.bean;

import java.util.List;

public class MusicListEntity {

    private String cate_id;
    private String name;
    private List<AlbumSet> albumSet;
    private List<MusicEntity> musicSet;

    public List<AlbumSet> getAlbumSet() {
        return albumSet;
    }

    public String getCateId() {
        return cate_id;
    }

    public List<MusicEntity> getMusicSet() {
        return musicSet;
    }

    public String getName() {
        return name;
    }

    public void setAlbumSet(List<AlbumSet> albumSet) {
        this.albumSet = albumSet;
    }

    public void setCateId(String cate_id) {
        this.cate_id = cate_id;
    }

    public void setMusicSet(List<MusicEntity> musicSet) {
        this.musicSet = musicSet;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * One album within a category, with display text, images, its own MusicEntity tracks and a
     * sort position.
     */
    public static class AlbumSet {
        private String album_id;
        private String name;
        private String desc;
        private String author;
        private String cover;
        private String avatar;
        /**
         * Tracks of this album only, separate from the category-level musicSet of the outer class.
         */
        private List<MusicEntity> musicSet;
        private int position;

        public String getAlbumId() {
            return album_id;
        }

        public String getAuthor() {
            return author;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getCover() {
            return cover;
        }

        public String getDesc() {
            return desc;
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

        public void setAlbumId(String album_id) {
            this.album_id = album_id;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setMusicSet(List<MusicEntity> musicSet) {
            this.musicSet = musicSet;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
