// Replacement of JsBridge (com.github.lzyzsd.jsbridge) for this build: the reply channel of one JS message.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
