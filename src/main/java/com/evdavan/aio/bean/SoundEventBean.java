/*
 * Wraps a list of SoundEvent records with a timestamp. Each record holds a musicId string and
 * seven long values, all zero until set. Every accessor reads or writes one field directly, with
 * no checks.
 */
package com.evdavan.aio.bean;

import java.util.ArrayList;
import java.util.List;

public class SoundEventBean {

    /**
     * Starts as an empty list, so getData returns non-null on a fresh instance until setData
     * replaces it.
     */
    private List<SoundEvent> data = new ArrayList<>();
    private long timestamp;

    public List<SoundEvent> getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setData(List<SoundEvent> data) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // here.
        this.data = data;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Being a static nested class, a record can be created without an enclosing SoundEventBean.
     */
    public static class SoundEvent{
        private long fcfdown;
        private long fcfplay;
        private long fcp;
        private long fcps;
        /**
         * musicId is the only reference field in a record and starts null; the longs start at 0.
         */
        private String musicId;
        private long pcdown;
        private long pcplay;
        private long pt;

        public long getFcfdown() {
            return fcfdown;
        }

        public long getFcfplay() {
            return fcfplay;
        }

        public long getFcp() {
            return fcp;
        }

        public long getFcps() {
            return fcps;
        }

        public String getMusicId() {
            return musicId;
        }

        public long getPcdown() {
            return pcdown;
        }

        public long getPcplay() {
            return pcplay;
        }

        public long getPt() {
            return pt;
        }

        public void setFcfdown(long fcfdown) {
            this.fcfdown = fcfdown;
        }

        public void setFcfplay(long fcfplay) {
            this.fcfplay = fcfplay;
        }

        public void setFcp(long fcp) {
            this.fcp = fcp;
        }

        public void setFcps(long fcps) {
            this.fcps = fcps;
        }

        public void setMusicId(String musicId) {
            this.musicId = musicId;
        }

        public void setPcdown(long pcdown) {
            this.pcdown = pcdown;
        }

        public void setPcplay(long pcplay) {
            this.pcplay = pcplay;
        }

        public void setPt(long pt) {
            this.pt = pt;
        }
    }
}
