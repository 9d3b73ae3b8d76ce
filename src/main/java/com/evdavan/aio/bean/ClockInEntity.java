/*
 * Plain holder for two counters, nums and reward, both zero until set.
 */
package com.evdavan.aio.bean;

public class ClockInEntity {

    private int nums;
    private int reward;

    public int getNums() {
        return nums;
    }

    public int getReward() {
        return reward;
    }

    public void setNums(int nums) {
        this.nums = nums;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }
}
