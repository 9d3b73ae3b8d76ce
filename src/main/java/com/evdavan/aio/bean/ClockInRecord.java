/*
 * Plain record of a clock-in activity: its settings and status, plus a list of ClockIn entries,
 * each with a start value, an end value and a record date string. activityId, countDay and
 * recordCountDay default to 2, 21 and 30. award, awardState, complete and startStamp start at zero
 * or false.
 */
package com.evdavan.aio.bean;

import java.util.ArrayList;

public class ClockInRecord {

    private int activityId = 2;
    private int countDay = 21;
    private int recordCountDay = 30;
    private boolean complete;
    private int award;
    private boolean awardState;
    private long startStamp;

    /**
     * Null until setData is called. getData returns this same list, so changes made to it change
     * the record.
     */
    private ArrayList<ClockIn> data;

    public int getActivityId() {
        return activityId;
    }

    public int getAward() {
        return award;
    }

    public int getCountDay() {
        return countDay;
    }

    public ArrayList<ClockIn> getData() {
        return data;
    }

    public int getRecordCountDay() {
        return recordCountDay;
    }

    public long getStartStamp() {
        return startStamp;
    }

    public boolean isAwardState() {
        return awardState;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public void setAward(int award) {
        this.award = award;
    }

    public void setAwardState(boolean awardState) {
        this.awardState = awardState;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setCountDay(int countDay) {
        this.countDay = countDay;
    }

    public void setData(ArrayList<ClockIn> data) {
        this.data = data;
    }

    public void setRecordCountDay(int recordCountDay) {
        this.recordCountDay = recordCountDay;
    }

    public void setStartStamp(long startStamp) {
        this.startStamp = startStamp;
    }

    /**
     * Static nested, so entries can be created without a ClockInRecord. The date field keeps its
     * underscored name, while its accessors are getRecordDate and setRecordDate.
     */
    public static class ClockIn {
        private long start;
        private long end;
        private String record_date;

        public long getEnd() {
            return end;
        }

        public String getRecordDate() {
            return record_date;
        }

        public long getStart() {
            return start;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public void setRecordDate(String record_date) {
            this.record_date = record_date;
        }

        public void setStart(long start) {
            this.start = start;
        }
    }

}
