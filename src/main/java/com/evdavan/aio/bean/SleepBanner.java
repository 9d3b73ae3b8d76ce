/*
 * Plain holder for one banner: start and end strings, a key, a url, an image, and integer type and
 * privilege values. type and privilege are both 0 and every string is null until its setter runs.
 */
package com.evdavan.aio.bean;

public class SleepBanner {
    /**
     * Stored as text; nothing here parses start or compares it with end.
     */
    private String start; // 起始时间
    private String end;
    private String key;
    private String url;
    private String img;

    private int type = 0;

    private int privilege = 0;

    public int getPrivilege() {
        return privilege;
    }

    public void setPrivilege(int privilege) {
        this.privilege = privilege;
    }

    public String getEnd() {
        return end;
    }

    public String getImg() {
        return img;
    }

    public String getKey() {
        return key;
    }

    public String getStart() {
        return start;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
