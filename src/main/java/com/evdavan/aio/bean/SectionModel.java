/*
 * Mutable model of one sleep section for list display. Its public fields hold times, scores, stage
 * durations and counts, samples and volume bars, and getItemType hands the type field to a
 * multi-type adapter. getGoalPercent compares the span between the start and end times with
 * durationGoal.
 */
package com.evdavan.aio.bean;

import android.content.ContentValues;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

public class SectionModel implements MultiItemEntity {

    public long section_id;
    public long sectionStartDate;
    public long sectionEndDate;
    public float newScore;
    public long sectionRatings; // 星级评分

    public long startSampleId;
    public long endSampleId;

    public int[] noiseType;

    public long duration = 0;
    public long mark = 0;

    /**
     * 获取本次睡眠距离目标睡眠总时长的百分比
     */
    public long getGoalPercent() {
        // Computed in float and truncated. For example, 6 h (21,600,000 ms) against a goal of
        // 28,800,000 gives 75. With durationGoal still at its -1 default the result is negative,
        // and a goal of 0 gives Long.MAX_VALUE from the infinite quotient.
        return (long)(getSleepDuration() * 100f / durationGoal);
    }

    public long getSleepDuration() {
        // abs gives the same duration whichever of start and end is larger.
        return Math.abs(sectionEndDate - sectionStartDate);
    }

    public List<ContentValues> samples = new ArrayList<>();
    public List<SleepVolume> volumeBars = new ArrayList<>();
    public String volumeJson = "";

    public long durationUnit = 1;
    public long durationGoal = -1; // 目标睡眠总时长(毫秒)
    public float percent;
    public long awakeDuration;
    public long remDuration;
    public long lightDuration;
    public long deepDuration;
    public long emptyDuration;

    public int totalCount;
    public int awakeCount;
    public int remCount;
    public int lightCount;
    public int deepCount;
    public int emptyCount;
    public float ambientNoise = -1; // 背景噪音
    public long fallAsleepDuration = -1; // 入睡时长
    public long appVcode; // app的版本号
    public float baseDb; // 基准分贝
    public String customFactors;
    public String factorProportion;
    public long pushed = 0;
    public long deleted = 0;
    public int feedback = 0;
    public long rating = 1; // 星级评分

    public long serviceStartTime = -1;
    public long serviceEndTime = -1;

    public int type = 0;


    @Override
    public int getItemType() {
        return type;
    }

    public String factors = null;
    public SectionModel() {

        samples = new ArrayList<>();
    }
}
