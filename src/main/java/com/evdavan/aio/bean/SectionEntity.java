/*
 * Plain holder for one sleep section's summary. It holds an aid string and app code, the section
 * id with start and end dates, the goal, time to fall asleep, base dB, time zone, counts per sleep
 * stage and a list of SleepVolume entries. The defaults give an eight-hour goal, zero counts, an
 * empty volume list and the time zone from TimeZoneUtil at construction.
 */
package com.evdavan.aio.bean;

import java.util.ArrayList;
import java.util.List;

import util.TimeZoneUtil;

public class SectionEntity {
    private String aid;
    private int appCode;

    /**
     * Held as a String here, while RecordDetailsEntity and SectionModel keep section_id as a long.
     */
    private String section_id;
    private long sectionDate; // 开始日期
    private long sectionEndDate; // 结束日期

    /**
     * 28,800,000 ms, eight hours, stored as an int. setDurGoal accepts any int with no check,
     * unlike RecordDetailsEntity.setDurGoal.
     */
    private int durGoal = 8 * 60 * 60 * 1000; ///目标时长（毫秒）
    private long durFallSleep = 0; ////入睡用时 （毫秒）
    private float baseDb = 0; ////基准分贝
    /**
     * Read once per instance from TimeZoneUtil.getTimeZone(). An entity built before the zone
     * changes keeps the old value unless setTimezone is called.
     */
    private String timezone = TimeZoneUtil.getTimeZone();

    /**
     * All counts start at 0. totalCount is set independently of the four stage counts, so nothing
     * here keeps it equal to their sum.
     */
    private int totalCount = 0; // 总次数
    private int remCount = 0;   // 快速眼动期 次数
    private int lightCount = 0; // 浅睡期 次数
    private int deepCount = 0;  // 深睡期 次数
    private int awakeCount = 0; // 清醒期 次数


    /**
     * 声音记录
     */
    private List<SleepVolume> sleepVolume = new ArrayList<>();

    public void setSectionId(String section_id) {
        this.section_id = section_id;
    }

    /**
     * Replaces the list reference outright, so passing null makes getSleepVolume return null.
     */
    public void setSleepVolume(List<SleepVolume> sleepVolume) {
        this.sleepVolume = sleepVolume;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getAid() {
        return aid;
    }

    public int getAppCode() {
        return appCode;
    }

    public int getAwakeCount() {
        return awakeCount;
    }

    public float getBaseDb() {
        return baseDb;
    }

    public int getDeepCount() {
        return deepCount;
    }

    public long getDurFallSleep() {
        return durFallSleep;
    }

    public int getDurGoal() {
        return durGoal;
    }

    public int getLightCount() {
        return lightCount;
    }

    public int getRemCount() {
        return remCount;
    }

    public long getSectionDate() {
        return sectionDate;
    }

    public long getSectionEndDate() {
        return sectionEndDate;
    }

    public String getSectionId() {
        return section_id;
    }

    public List<SleepVolume> getSleepVolume() {
        return sleepVolume;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setAppCode(int appCode) {
        this.appCode = appCode;
    }

    public void setAwakeCount(int awakeCount) {
        this.awakeCount = awakeCount;
    }

    public void setBaseDb(float baseDb) {
        this.baseDb = baseDb;
    }

    public void setDeepCount(int deepCount) {
        this.deepCount = deepCount;
    }

    public void setDurFallSleep(long durFallSleep) {
        this.durFallSleep = durFallSleep;
    }

    public void setDurGoal(int durGoal) {
        this.durGoal = durGoal;
    }

    public void setLightCount(int lightCount) {
        this.lightCount = lightCount;
    }

    public void setRemCount(int remCount) {
        this.remCount = remCount;
    }

    public void setSectionDate(long sectionDate) {
        this.sectionDate = sectionDate;
    }

    public void setSectionEndDate(long sectionEndDate) {
        this.sectionEndDate = sectionEndDate;
    }
}
