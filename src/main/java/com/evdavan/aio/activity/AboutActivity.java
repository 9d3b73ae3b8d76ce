package com.evdavan.aio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.huawei.hms.support.account.result.AuthAccount;
import com.evdavan.aio.R;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.aio.vip.hms.IdHelper;

import util.android.support.CommonActivity;
import util.android.widget.ToastUtils;
import util.navigation.ContextUtil;

/**
 * The About page (More tab): the app's version, the privacy policy and terms of use, and the
 * HUAWEI ID the purchases are tied to (sign in, or sign out when signed in). Also the app's text
 * sharing.
 */
public class AboutActivity extends CommonActivity {

    private static final String TAG = "AboutActivity";

    private TextView accountText;

    private ActivityResultLauncher<Intent> loginLauncher;

    /**
     * Offers the text to the apps that share plain text, in a chooser titled with title.
     */
    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, title);
        // Callers pass the application context too.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextUtil.startIntent(context, chooser);
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.about_activity;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the activity starts, as the result API requires.
        loginLauncher = IdHelper.Companion.registerForActivityResult(this, new AboutAuthCallback(this));

        TextView versionText = findViewById(R.id.version_text);
        versionText.setText(getString(R.string.about_version, getVersionName()));

        findViewById(R.id.privacy_text).setOnClickListener(v -> openPage(R.string.about_privacy_url));
        findViewById(R.id.terms_text).setOnClickListener(v -> openPage(R.string.about_terms_url));

        accountText = findViewById(R.id.account_text);
        accountText.setOnClickListener(v -> onAccountClick());
        showAccount();
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private void openPage(int urlRes) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", getString(urlRes));
        startActivity(intent);
    }

    private void onAccountClick() {
        if (TextUtils.isEmpty(VipSettings.getHmsIdToken())) {
            IdHelper.Companion.signIn(this, loginLauncher);
        } else {
            IdHelper.Companion.cancelAuthorization(this, new AboutBooleanCallback(this));
        }
    }

    private void showAccount() {
        if (TextUtils.isEmpty(VipSettings.getHmsIdToken())) {
            accountText.setText(R.string.about_account_sign_in);
        } else {
            accountText.setText(getString(R.string.about_account_sign_out, VipSettings.getHmsIdName()));
        }
    }

    /**
     * The sign-in's answer: the account (IdHelper has stored its token and name), or null.
     */
    public void onAccountSignedIn(AuthAccount account) {
        if (account == null) {
            ToastUtils.showToast(getContext(), R.string.hms_toast_not_support, Toast.LENGTH_LONG);
        }
        showAccount();
    }

    /**
     * The sign-out's answer: true once the authorization is revoked, and the stored account is
     * forgotten.
     */
    public void onLoginResult(Boolean success) {
        if (Boolean.TRUE.equals(success)) {
            VipSettings.setHmsIdToken("");
            VipSettings.setHmsIdName("");
        } else {
            ToastUtils.showToast(getContext(), R.string.hms_toast_not_support, Toast.LENGTH_LONG);
        }
        showAccount();
    }
}
