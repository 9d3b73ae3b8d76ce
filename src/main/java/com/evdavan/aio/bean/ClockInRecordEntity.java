/*
 * Plain holder for one clock-in row: start and end values, a section id string, a timezone string,
 * and an invalid flag that defaults to false. The section id field is named section_id but is
 * exposed through getSectionId and setSectionId.
 */
package com.evdavan.aio.bean;

public class ClockInRecordEntity {

    private long start;

    private long end;

    private String section_id;

    private String timezone;

    private boolean invalid = false;

    public long getEnd() {
        return end;
    }

    public String getSectionId() {
        return section_id;
    }

    public long getStart() {
        return start;
    }

    public String getTimezone() {
        return timezone;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public void setSectionId(String section_id) {
        this.section_id = section_id;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
