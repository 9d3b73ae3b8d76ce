/*
 * Holds one feedback record of long fields plus a recordState string and an int appCode. Every
 * setter stores its value without checks, so a field set to its default value can't be told apart
 * from one that was never set.
 */
package com.evdavan.aio.bean;

public class UserFeedbackEntity {

    /**
     * sectionId, the two dates and startSampleId start at 0.
     */
    private long sectionId=0;
    private long startDate=0;
    private long endDate=0;
    /**
     * Starts at -8, unlike the zero defaults above.
     */
    private long mark=-8;
    private long startSampleId=0;
    /**
     * rating, percent and both service times start at -1 rather than 0.
     */
    private long rating=-1;
    private long  percent=-1;
    private long  serviceStartTime=-1;
    private long  serviceEndTime=-1;
    /**
     * Starts as the string E, not null, so getRecordState returns non-null until
     * setRecordState(null) is called.
     */
    private String recordState="E";
    /**
     * appCode is the only int field; the rest are long.
     */
    private int appCode=0;

    public long getSectionId() {
        return sectionId;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getMark() {
        return mark;
    }

    public long getStartSampleId() {
        return startSampleId;
    }

    public long getRating() {
        return rating;
    }

    public long getPercent() {
        return percent;
    }

    public long getServiceStartTime() {
        return serviceStartTime;
    }

    public long getServiceEndTime() {
        return serviceEndTime;
    }

    public String getRecordState() {
        return recordState;
    }

    public int getAppCode() {
        return appCode;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setMark(long mark) {
        this.mark = mark;
    }

    public void setStartSampleId(long startSampleId) {
        this.startSampleId = startSampleId;
    }

    public void setRating(long rating) {
        this.rating = rating;
    }

    public void setPercent(long percent) {
        this.percent = percent;
    }

    public void setServiceStartTime(long serviceStartTime) {
        this.serviceStartTime = serviceStartTime;
    }

    public void setServiceEndTime(long serviceEndTime) {
        this.serviceEndTime = serviceEndTime;
    }

    public void setRecordState(String recordState) {
        this.recordState = recordState;
    }

    public void setAppCode(int appCode) {
        this.appCode = appCode;
    }
}
