package com.evdavan.aio.bean;

/**
 * Holds one date as text; its format is whatever the caller supplies.
 */
public class CalendarServiceEntity {

    private String date;

    /**
     * 获取日期
     *
     * @return 日期
     */
    public String getDate() {
        return date;
    }

    /**
     * 设置日期
     *
     * @param date 日期
     */
    public void setDate(String date) {
        this.date = date;
    }

}
