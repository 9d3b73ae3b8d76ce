/*
 * Pairs a code with a list of YearData records in the field tread, which stays null until setTread
 * is called.
 */
package com.evdavan.aio.bean;

import java.util.List;

public class YearTrend {

    private int code;
    private List<YearData> tread;

    public int getCode() {
        return code;
    }

    public List<YearData> getTread() {
        return tread;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTread(List<YearData> tread) {
        this.tread = tread;
    }
}
