/*
 * Plain holder for one entry of a challenge timeline, with display strings, a date value and three
 * status flags. Every field has a getter and a setter, and no method derives one field from
 * another.
 */
package com.evdavan.aio.bean;

public class ChallengeTimeEntity {

    private String time;

    private String dateTime;

    private long date;

    /**
     * invalid, complete and future are independent flags; nothing here prevents more than one from
     * being true at once.
     */
    private boolean invalid;

    private boolean complete;

    private boolean future;

    private String startTime = "00:00";

    private String endTime = "00:00";

    private String month = "";

    /**
     * Sets the six core values. startTime and endTime stay "00:00" and month stays an empty string
     * until their setters run, so readers get those placeholders rather than null.
     */
    public ChallengeTimeEntity(String time, String dateTime, long date, boolean invalid, boolean complete, boolean future) {
        this.time = time;
        this.dateTime = dateTime;
        this.date = date;
        this.invalid = invalid;
        this.complete = complete;
        this.future = future;
    }

    public long getDate() {
        return date;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getMonth() {
        return month;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTime() {
        return time;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isFuture() {
        return future;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFuture(boolean future) {
        this.future = future;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
