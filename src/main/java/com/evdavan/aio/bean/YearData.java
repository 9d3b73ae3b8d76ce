/*
 * Holds one dated record made of several parts: date strings, a duration and dur_goal, and section
 * bounds kept both as strings and as hour and minute ints. It also has a float section_score and
 * five int counters. Each setter and getter touches one field with no checks or conversion, so the
 * string and hour/minute forms of a bound agree only if callers set both. YearData2 and YearTrend
 * hold lists of these records.
 */
package com.evdavan.aio.bean;

public class YearData {

    private int year;
    /**
     * date_time and date are separate strings. getDateTime and getDate return each as stored, and
     * nothing derives one from the other.
     */
    private String date_time;
    private int month;
    private String date;
    private long duration;
    /**
     * section_start and section_end keep the bounds as text. section_start_hour through
     * section_end_min hold the same bounds as numbers, set separately.
     */
    private String section_start;
    private String section_end;
    /**
     * Same long type as duration, but stored independently of it.
     */
    private long dur_goal;
    private int useBathroom;
    private int drinkWater;
    private int love;
    private int dream;
    private int babyCare;
    /**
     * A float, unlike the int counters, so fractional scores are kept.
     */
    private float section_score;
    private int section_start_hour;
    private int section_start_min;
    private int section_end_hour;
    private int section_end_min;

    /**
     * Public, and also reachable through getDateTimeStamp and setDateTimeStamp. Nothing here
     * computes it from year, month or date, so it stays 0 until written.
     */
    public long dateTimeStamp;

    /**
     * Leaves every number at 0 and every string null.
     */
    public YearData() {
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLove(int love) {
        this.love = love;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setSectionEnd(String section_end) {
        this.section_end = section_end;
    }

    public void setSectionEndHour(int section_end_hour) {
        this.section_end_hour = section_end_hour;
    }

    public void setSectionEndMin(int section_end_min) {
        this.section_end_min = section_end_min;
    }

    public void setSectionScore(float section_score) {
        this.section_score = section_score;
    }

    public void setSectionStart(String section_start) {
        this.section_start = section_start;
    }

    public void setSectionStartHour(int section_start_hour) {
        this.section_start_hour = section_start_hour;
    }

    public void setSectionStartMin(int section_start_min) {
        this.section_start_min = section_start_min;
    }

    public void setUseBathroom(int useBathroom) {
        this.useBathroom = useBathroom;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getBabyCare() {
        return babyCare;
    }

    public String getDate() {
        return date;
    }

    public long getDateTimeStamp() {
        return dateTimeStamp;
    }

    public String getDateTime(){
        return date_time;
    }

    public int getDream() {
        return dream;
    }

    public int getDrinkWater() {
        return drinkWater;
    }

    public long getDurGoal() {
        return dur_goal;
    }

    public long getDuration() {
        return duration;
    }

    public int getLove() {
        return love;
    }

    public int getMonth() {
        return month;
    }

    public String getSectionEnd() {
        return section_end;
    }

    public int getSectionEndHour() {
        return section_end_hour;
    }

    public int getSectionEndMin() {
        return section_end_min;
    }

    public float getSectionScore() {
        return section_score;
    }

    public String getSectionStart() {
        return section_start;
    }

    public int getSectionStartHour() {
        return section_start_hour;
    }

    public int getSectionStartMin() {
        return section_start_min;
    }

    public int getUseBathroom() {
        return useBathroom;
    }

    public int getYear() {
        return year;
    }

    public void setBabyCare(int babyCare) {
        this.babyCare = babyCare;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateTimeStamp(long dateTimeStamp) {
        this.dateTimeStamp = dateTimeStamp;
    }

    public void setDateTime(String date_time) {
        this.date_time = date_time;
    }

    public void setDream(int dream) {
        this.dream = dream;
    }

    public void setDrinkWater(int drinkWater) {
        this.drinkWater = drinkWater;
    }

    public void setDurGoal(long dur_goal) {
        this.dur_goal = dur_goal;
    }

    /**
     * Fills eleven fields from its arguments. year, month, date_time, dateTimeStamp and the four
     * hour and minute fields stay at 0 or null, so callers must set those afterwards through their
     * setters.
     */
    public YearData(String date, long duration, String section_start, String section_end, long dur_goal,
                    int useBathroom, int drinkWater, int love, int dream, int babyCare, float section_score) {
        this.date = date;
        this.duration = duration;
        this.section_start = section_start;
        this.section_end = section_end;
        this.dur_goal = dur_goal;
        this.useBathroom = useBathroom;
        this.drinkWater = drinkWater;
        this.love = love;
        this.dream = dream;
        this.babyCare = babyCare;
        this.section_score = section_score;
    }
}
