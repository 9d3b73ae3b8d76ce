// Plain stand-in of HMS com.huawei.hms.support.account.service.AccountAuthService for this build: no Huawei ID here.
package com.huawei.hms.support.account.service;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountSignInActivity;

public class AccountAuthService {
    private final Activity activity;

    public AccountAuthService(Activity activity) {
        this.activity = activity;
    }

    /** Opens AccountSignInActivity, which at once answers RESULT_CANCELED. */
    public Intent getSignInIntent() {
        return new Intent(activity, AccountSignInActivity.class);
    }

    /** Nothing was ever authorised: always fails. */
    public Task<Void> cancelAuthorization() {
        return Tasks.fromException(new ApiException(AccountSignInActivity.STATUS_UNAVAILABLE, "Huawei ID is not available"));
    }
}
