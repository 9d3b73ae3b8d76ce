/*
 * Generic wrapper holding a response's code, status, version and a payload of type T. status
 * starts at 0, the other ints at their zero values and data at null until set.
 */
package com.evdavan.aio.bean;

public class Result<T> {
    private int code;
    private int status = 0;
    private int ver;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public int getVer() {
        return ver;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }
}
