/*
 * Groups a list of YearData records with a code and one section's duration, start, end and score.
 */
package com.evdavan.aio.bean;

import java.util.ArrayList;
import java.util.List;

public class YearData2 {

    private int code;
    private long duration;
    private String section_start;
    /**
     * Starts empty, so getData is non-null on a fresh instance. setData stores whatever list it is
     * given, null included, without copying it.
     */
    private List<YearData> data = new ArrayList<>();
    private String section_end;
    private float section_score;


    public int getCode() {
        return code;
    }

    public List<YearData> getData() {
        return data;
    }

    public long getDuration() {
        return duration;
    }

    public String getSectionEnd() {
        return section_end;
    }

    public float getSectionScore() {
        return section_score;
    }

    public String getSectionStart() {
        return section_start;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(List<YearData> data) {
        this.data = data;
    }

    /**
     * Takes an int and widens it into the long field, so values set through here stay within the
     * int range, at most 2147483647.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSectionEnd(String section_end) {
        this.section_end = section_end;
    }

    public void setSectionScore(float section_score) {
        this.section_score = section_score;
    }

    public void setSectionStart(String section_start) {
        this.section_start = section_start;
    }
}
