// Plain stand-in of HMS com.huawei.hmf.tasks.OnFailureListener for this build.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
