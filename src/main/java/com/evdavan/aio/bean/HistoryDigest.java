/*
 * Public-field summary of one recorded section: its bounds, score, durations, counts of five note
 * types and two flags. Most fields also have a getter and a setter. appVcode, sectionId and
 * isRange have no accessors and are reached only through the public fields. No method derives one
 * field from another.
 */
package com.evdavan.aio.bean;

import androidx.annotation.NonNull;

public class HistoryDigest {

    public long appVcode;
    public long sectionStartDate;
    public long sectionEndDate;
    public long sectionId;
    public boolean isRange;
    public long noteDrinkCount;
    public long noteBabyCount;
    public long noteBathCount;
    public long noteDreamCount;
    public long noteSexCount;
    public float score;
    public long duration;
    public long fallAsleepDuration;
    /**
     * The default goal is eight hours in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000. The L
     * suffix makes the last multiplication use long.
     */
    public long goalDuration = 8 * 60 * 60 * 1000L;
    public boolean isAfterMidnight;

    public long getDuration() {
        return duration;
    }

    public long getFallAsleepDuration() {
        return fallAsleepDuration;
    }

    public long getGoalDuration() {
        return goalDuration;
    }

    public long getNoteBabyCount() {
        return noteBabyCount;
    }

    public long getNoteBathCount() {
        return noteBathCount;
    }

    public long getNoteDreamCount() {
        return noteDreamCount;
    }

    public long getNoteDrinkCount() {
        return noteDrinkCount;
    }

    public long getNoteSexCount() {
        return noteSexCount;
    }

    public float getScore() {
        return score;
    }

    public long getSectionEndDate() {
        return sectionEndDate;
    }

    public long getSectionStartDate() {
        return sectionStartDate;
    }

    public boolean isAfterMidnight() {
        return isAfterMidnight;
    }

    /**
     * Setter for the isAfterMidnight field, named without the "is" prefix.
     */
    public void setAfterMidnight(boolean afterMidnight) {
        isAfterMidnight = afterMidnight;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFallAsleepDuration(long duration) {
        this.fallAsleepDuration = duration;
    }

    public void setGoalDuration(long goalDuration) {
        this.goalDuration = goalDuration;
    }

    public void setNoteBabyCount(long noteBabyCount) {
        this.noteBabyCount = noteBabyCount;
    }

    public void setNoteBathCount(long noteBathCount) {
        this.noteBathCount = noteBathCount;
    }

    public void setNoteDreamCount(long noteDreamCount) {
        this.noteDreamCount = noteDreamCount;
    }

    public void setNoteDrinkCount(long noteDrinkCount) {
        this.noteDrinkCount = noteDrinkCount;
    }

    /**
     * Returns Object's default text, the class name and hash code, not the field values, so
     * logging this object shows none of its data.
     */
    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }

    public void setNoteSexCount(long noteSexCount) {
        this.noteSexCount = noteSexCount;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setSectionEndDate(long sectionEndDate) {
        this.sectionEndDate = sectionEndDate;
    }

    public void setSectionStartDate(long sectionStartDate) {
        this.sectionStartDate = sectionStartDate;
    }
}
