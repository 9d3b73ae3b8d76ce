/*
 * Holds two upgrade-related helpers that share no state. fetchToken sends device details as JSON
 * to the initToken endpoint, waiting for the reply. On a 200 response with a body it stores the
 * token, the VIP flag and the new-user flag in preferences and returns the token; any other result
 * leaves preferences unchanged. showUpgradeDialog shows a dialog with update and exit buttons and
 * records an analytics event for showing it and for each button.
 */
package com.evdavan.control.upgrade;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.evdavan.aio.App;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.TokenEntity;
import com.evdavan.aio.bean.UpgradeEntity;
import com.evdavan.aio.network.RetrofitClient;

import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Response;

import util.DialogUtil;
import util.DeviceIdUtils;
import util.TimeZoneUtil;
import util.PreferenceKeys;
import util.TimeUtils;
import util.ui.PreferenceUtil;
import util.navigation.ContextUtil;
import util.analytics.FirebaseEventUtil;

/**
 * 升级的API
 */

public class UpgradeHelper {
    public static final String TAG = "UpgradeHelper";
    /**
     * The key strings differ in shape: this one is "UpgradeHelperupgrade_time", while TOKEN_KEY
     * adds an underscore and becomes "UpgradeHelper_token".
     */
    public static final String UPGRADE_TIME_KEY = TAG + "upgrade_time";
    public static final String TOKEN_KEY = TAG + "_" + "token";
    public static final String TOKEN_TIME_KEY = TAG + "token_time";

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * call.execute blocks the calling thread for the whole request. On the main thread Android's
     * network check throws, and the catch below turns that into the initial return value.
     */
    public static String fetchToken() {
        String token = "";
        try {

            // The stored install referrer is sent with the device details.
            String referrer = PreferenceUtil.getStringPref("key_install_referrer", "");

            JsonObject postObj = new JsonObject();
            String aid = DeviceIdUtils.getAndroidId(App.INSTANCE);
            String gaid = "";
            postObj.addProperty("aid", aid);
            postObj.addProperty("gaid", gaid);
            postObj.addProperty("dmf", Build.MANUFACTURER);
            postObj.addProperty("dml", Build.MODEL);
            postObj.addProperty("androidVer", Build.VERSION.RELEASE);
            postObj.addProperty("timezone", TimeZoneUtil.getTimeZone());
            postObj.addProperty("ver_code", ContextUtil.getVersionCode(App.INSTANCE));
            postObj.addProperty("referrer", referrer);
            // 请求token
            Call<TokenEntity> call = RetrofitClient.getInstance().getApiService().initToken(postObj);
            Response<TokenEntity> execResponse = call.execute();
            // Only an HTTP 200 with a parsed body counts as success; any other status skips every
            // preference write.
            if (execResponse.code() == 200 && execResponse.body() != null) {
                token = execResponse.body().getToken();

                // The token, VIP flag and new-user flag are written together, so they always come
                // from the same response.
                PreferenceUtil.putStringPref(TOKEN_KEY, token);
                PreferenceUtil.putIntPref("key_int_is_vip", execResponse.body().getPro());
                PreferenceUtil.putIntPref(PreferenceKeys.newUser, execResponse.body().getFirst());

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return token;
    }

    public static void showUpgradeDialog(final Activity activity, final UpgradeEntity entity) {
        // With a missing activity or entity, nothing is shown and no analytics event is sent.
        if (null == activity || null == entity) {
            return;
        }

        String positive = activity.getResources().getString(R.string.home_upgrade_dialog_positive_btn);
        String negative = activity.getResources().getString(R.string.menu_item_exit);

        DialogUtil.showDialog(activity, entity.getDialogTitle(), entity.getDialogBody(), positive, negative, false, false, new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // Opens the entity's APK URL through ContextUtil.openUrl and leaves the activity
                // running.
                ContextUtil.openUrl(activity, entity.getApkUrl());

                FirebaseEventUtil.sendSimpleEvent(activity, "Update_Popup_btnUpdate");
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                FirebaseEventUtil.sendSimpleEvent(activity, "Update_Popup_btnExit");
                // Choosing exit closes the calling activity after the event is logged.
                activity.finish();
            }
        });

        // The show event is sent right after showDialog returns, whatever button is pressed later,
        // and carries the app signature from TimeUtils.
        Bundle event = new Bundle();
        event.putString("sign", TimeUtils.getSignature(activity));
        FirebaseEventUtil.sendEvent(activity, "Update_Popup_Show", event);

    }

}
