// Plain stand-in of HMS com.huawei.hms.support.account.AccountAuthManager for this build: sign-in never succeeds.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

/**
 * parseAuthResultFromIntent ignores the intent and always fails, unlike HMS, which parses the
 * sign-in result.
 */
public final class AccountAuthManager {
    private AccountAuthManager() {
    }

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService(activity);
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent intent) {
        return Tasks.fromException(new ApiException(AccountSignInActivity.STATUS_UNAVAILABLE, "Huawei ID is not available"));
    }
}
