// Plain stand-in of HMS com.huawei.hmf.tasks.OnSuccessListener for this build.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
