package com.evdavan.aio.bean;

import com.chad.library.adapter.base.entity.node.BaseNode;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A dated group whose data list holds its entries. getChildNode() hands out that same list.
 */
public class ManageAudioEntity extends com.chad.library.adapter.base.entity.node.BaseExpandNode {

    public long date;

    public String secId;

    /**
     * Callers that change the list returned by getChildNode() change this entity.
     */
    public List<BaseNode> data = new ArrayList<>();

    @Override
    @Nullable
    public List<BaseNode> getChildNode() {
        return data;
    }

    public static class AudioEntity extends com.chad.library.adapter.base.entity.node.BaseExpandNode {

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
         * Entries return null from getChildNode(), unlike the group.
         */
        @Override
        @Nullable
        public List<BaseNode> getChildNode() {
            return null;
        }
    }

}
