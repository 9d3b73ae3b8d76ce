/*
 * Plain holder for a challenge's state. Stage and day count default to 2 and 21; start time,
 * completion and award start at zero and false until set.
 */
package com.evdavan.aio.bean;

public class ChallengeInformation {

    private int stage = 2;

    private int countDay = 21;

    private long startStamp;

    private boolean complete;

    private boolean award;

    public int getCountDay() {
        return countDay;
    }

    public int getStage() {
        return stage;
    }

    public long getStartStamp() {
        return startStamp;
    }

    public boolean isAward() {
        return award;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setAward(boolean award) {
        this.award = award;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setCountDay(int countDay) {
        this.countDay = countDay;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setStartStamp(long startStamp) {
        this.startStamp = startStamp;
    }
}
