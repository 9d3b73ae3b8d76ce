package com.evdavan.aio.bean;

import com.chad.library.adapter.base.q.d.b_2;

import g.c.a.e_2;

import java.util.ArrayList;
import java.util.List;

/**
 * A dated group whose data list holds its entries. a() hands out that same list.
 */
public class ManageAudioEntity extends com.chad.library.adapter.base.q.d.a_2 {

    public long date;

    public String secId;

    /**
     * Callers that change the list returned by a() change this entity.
     */
    public List<b_2> data = new ArrayList<>();

    @Override
    @e_2
    public List<b_2> a() {
        return data;
    }

    public static class AudioEntity extends com.chad.library.adapter.base.q.d.a_2 {

        public String secId;
        public long mp3Id;
        public long createDate;
        public long avgDb;
        public long clickCount;
        public long totalDur;
        public long fileSize;
        public String fileUrl;
        public String time;
        public float diff;
        public int max;
        public float[] reals;
        public int progress;
        public String fileName;
        public boolean isClicked;
        public boolean isPlaying;
        public int labelIndex = 0;
        public boolean isFavorite;
        public boolean isSaved;
        public boolean check;
        /**
         * Starts as the text "[]", not null.
         */
        public String realTimeNoise = "[]";

        /**
         * Entries return null from a(), unlike the group.
         */
        @Override
        @e_2
        public List<b_2> a() {
            return null;
        }
    }

}
