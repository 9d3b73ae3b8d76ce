/*
 * Room entity for "rewarded" rows pairing a track lu_id with a time value. lu_id stays -1 and time
 * stays 0 until set, and id is generated on insert.
 */
package com.evdavan.aio.bean;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "rewarded")
public class RewardedEntity {
    private long time = 0; // 时间
    private int lu_id = -1; // 音乐id

    @PrimaryKey(autoGenerate = true)
    public long id;

    public int getLuId() {
        return lu_id;
    }

    public long getTime() {
        return time;
    }

    public void setLuId(int lu_id) {
        this.lu_id = lu_id;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
