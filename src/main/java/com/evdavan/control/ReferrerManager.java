/*
 * Fetches the install referrer through InstallReferrerClient and caches it in preferences; it also
 * has two string helpers. getReferrer returns the cached value. When that value is empty and no
 * fetch is running, it starts an asynchronous fetch whose result only later calls will see. The
 * connecting flag is set in fetchReferrer and cleared by either callback, which stops repeated
 * calls from opening parallel connections.
 */
package com.evdavan.control;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.regex.Pattern;

import androidx.core.math.MathUtils;
import util.ui.PreferenceUtil;

public class ReferrerManager
{
    private static final String TAG = "InstallReferrer";

    public static final String KEY_INSTALL_REFERRER = "key_install_referrer";
    private InstallReferrerClient referrerClient;
    private boolean connecting;

    public static ReferrerManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private void saveReferrer(Context context) throws RemoteException {
        ReferrerDetails response = referrerClient.getInstallReferrer();
        String referrerUrl = response.getInstallReferrer();
        PreferenceUtil.putStringPref(KEY_INSTALL_REFERRER, referrerUrl);
    }

    public void endConnection() {
        if(referrerClient != null)
            referrerClient.endConnection();
    }

    public String getReferrer(Context context) {
        String referrer = PreferenceUtil.getStringPref(KEY_INSTALL_REFERRER, "");
        if(TextUtils.isEmpty(referrer) && !connecting)
        {
            fetchReferrer(context);
        }
        return referrer;
    }

    /**
     * Cuts the string to at most limit - 1 characters. For example, 'abcdef' with limit 4 gives
     * clamp(3, 0, 6) = 3 and returns 'abc'. A limit of 0 or 1 gives an empty string, and null or
     * empty input comes back unchanged.
     */
    public String truncate(String str, int limit) {
        try {
            if(!TextUtils.isEmpty(str) && str.length() > 0)
                str = str.substring(0, MathUtils.clamp(limit - 1, 0, str.length()));
        } catch(Throwable t) {
            t.printStackTrace();
        }
        return str;
    }

    public void fetchReferrer(Context context)
    {
        connecting = true;
        referrerClient = InstallReferrerClient.newBuilder(context.getApplicationContext()).build();
        referrerClient.startConnection(new InstallReferrerStateListener()
        {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode)
            {
                connecting = false;
                switch (responseCode)
                {
                    // Only an OK response saves the referrer and ends the connection; other codes
                    // only clear connecting, so a later getReferrer call tries again.
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try
                        {
                            saveReferrer(context);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        ReferrerManager.this.endConnection();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected()
            {
                connecting = false;
            }
        });
    }

    /**
     * Replaces, one by one, each character that is neither a word character nor in the CJK range
     * U+4E00 to U+9FA5. The lazy quantifier matches a single character per match, so 'a b!!c' with
     * '_' gives 'a_b__c'.
     */
    public String sanitizeText(String text, String replace)
    {
        try {
            text = Pattern.compile("([^\\u4e00-\\u9fa5\\w])+?").matcher(text).replaceAll(replace);
        } catch(Throwable t) {
            t.printStackTrace();
        }
        return text;
    }

    private static class InstanceHolder {
        private static final ReferrerManager INSTANCE = new ReferrerManager();
    }

    private ReferrerManager()
    {
    }
}
