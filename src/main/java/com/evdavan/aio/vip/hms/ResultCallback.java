/*
 * Single-method callback that receives a result as an untyped Object.
 */
package com.evdavan.aio.vip.hms;

public interface ResultCallback {
    void onResult(Object o);
}
