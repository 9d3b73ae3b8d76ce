/*
 * Holds a token string with a long expire and two int values, pro and first, both starting at 0.
 */
package com.evdavan.aio.bean;

public class TokenEntity {
    private long expire;
    private String token;
    private int pro=0;
    private int first=0;

    public TokenEntity() {

    }

    public long getExpire() {
        return expire;
    }

    public int getFirst() {
        return first;
    }

    public int getPro() {
        return pro;
    }

    public String getToken() {
        return token;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public void setPro(int pro) {
        this.pro = pro;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // Builds JSON text by hand from expire and token only, leaving out pro and first. A null
        // token yields the quoted word null.
        return "{" +
                "\"expire\":" + expire +
                ","+
                "\"token\":\"" + token +"\"}";
    }
}
