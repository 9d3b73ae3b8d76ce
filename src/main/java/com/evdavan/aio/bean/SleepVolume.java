/*
 * Holds a volume with a stateValue, a baseDb that defaults to 25, an acc flag and a count that
 * defaults to 5. The constructors that take a count cap it at 5.
 */
package com.evdavan.aio.bean;

import com.google.gson.annotations.Expose;

public class SleepVolume {
    private int stateValue=0;
    @Expose  private float baseDb = 25;
    public int count = 5;
    private float volume;
    @Expose public boolean acc;

    public int getStateValue() {
        return stateValue;
    }

    public void setStateValue(int stateValue) {
        this.stateValue = stateValue;
    }

    public SleepVolume() {
    }

    public SleepVolume(float volume, int stateValue) {
        this.volume = volume;
        this.stateValue = stateValue;
    }

    public SleepVolume(float volume, int stateValue, int count) {
        this.volume = volume;
        this.stateValue = stateValue;
        // Values above 5 become 5, so 8 stores 5. Values of 5 or less, negatives included, are
        // kept as given.
        this.count = count>5?5:count;
    }
    public SleepVolume(float volume, float baseDb,boolean acc, int count) {
        this.volume = volume;
        this.baseDb = baseDb;
        this.acc = acc;
        this.count = count>5?5:count;
    }

    public float getBaseDb() {
        return baseDb;
    }

    public int getCount() {
        return count;
    }


    public float getVolume() {
        return volume;
    }

    public boolean isAcc() {
        return acc;
    }

    public void setAcc(boolean acc) {
        this.acc = acc;
    }

    public void setBaseDb(float baseDb) {
        this.baseDb = baseDb;
    }


    /**
     * Stores the value as given, without the cap the constructors apply.
     */
    public void setCount(int count) {
        this.count = count;
    }



    public void setVolume(float volume) {
        this.volume = volume;
    }
}
