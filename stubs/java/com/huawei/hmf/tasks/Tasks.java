// Plain stand-in of HMS com.huawei.hmf.tasks.Tasks for this build: makes failed tasks only.
package com.huawei.hmf.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> fromException(Exception e) {
        return new Task<>(null, e);
    }
}
