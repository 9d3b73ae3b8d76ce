package com.evdavan.aio.activity;

/**
 * The bottom tabs of MainActivity, by their page index in its pager.
 */
public enum MainTab {
    SLEEP(0),
    RECORD(1),
    TREND(2),
    MORE(3);

    private final int index;

    MainTab(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
