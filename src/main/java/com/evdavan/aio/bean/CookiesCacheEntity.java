/*
 * Holds a cookie string and its expiry value.
 */
package com.evdavan.aio.bean;

public class CookiesCacheEntity {

    private String cookie;
    private long expire;

    public String getCookie() {
        return cookie;
    }

    public long getExpire() {
        return expire;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Stores the given value plus 30 minutes in milliseconds: setExpire(1000) makes getExpire
     * return 1801000.
     */
    public void setExpire(long expire) {
        this.expire = (expire + 30 * 60 * 1000);
    }
}
