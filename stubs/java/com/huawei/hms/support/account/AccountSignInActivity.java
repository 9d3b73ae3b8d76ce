// Plain stand-in for this build of the HMS sign-in screen (no such class in HMS): finishes at once with RESULT_CANCELED.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.os.Bundle;

public class AccountSignInActivity extends Activity {
    /** Status code of every failed stand-in task. */
    public static final int STATUS_UNAVAILABLE = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
