/*
 * Routes on a string extra stored under URI_KEY and finishes in every case: a missing value
 * finishes at once, a class: prefix goes to routeClass, and an http: prefix opens an ACTION_VIEW
 * intent.
 */
package com.evdavan.aio.firebase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import util.LogUtil;
import util.android.support.ActivityCounter;

public class MessageRouterActivity extends Activity{

    public static final String URI_KEY = "uri";
    public static final String TAG = "MessageRouterActivity";

    private String getIntentUri() {
        Intent prev = getIntent();
        String uri = null;
        if (prev != null) {
            // Null when the extra is absent, which routeIntent handles the same way as a missing
            // intent.
            uri = prev.getStringExtra(URI_KEY);
            TextUtils.isEmpty(prev.getStringExtra("url"));
        }
        LogUtil.error(TAG, "getIntentUri, res = " + uri);
        return uri;
    }

    private void routeClass(String uri) {
    }

    private void finishWithoutRoute() {
        String message = "onCreate, ActivityCounter.count = " +
                ActivityCounter.count;
        finish();
    }

    private void openUrl(String url) {
        // Any Throwable, such as no activity able to handle the view intent, is printed and
        // swallowed so the router still finishes.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void routeIntent() {
        String uri = getIntentUri();
        // Prefixes are checked in order; any other value takes no branch and falls through to the
        // finish in onCreate.
        if (uri == null) {
            finishWithoutRoute();
        } else if (uri.startsWith("class:")) {
            routeClass(uri);
        } else if (uri.startsWith("http:")) {
            openUrl(uri);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        routeIntent();
        finish();
    }


}
