/*
 * Holds the preference keys, intent extras and result codes shared by the VIP screens, and reads
 * and writes the VIP flag and the HMS id values through PreferenceUtil. It also shows a dialog
 * that opens the Play subscription page for the stored product id.
 */
package com.evdavan.aio.vip;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evdavan.aio.R;

import util.DialogUtil;
import util.ui.PreferenceUtil;

public class VipSettings {
    public static final String KEY_IS_VIP = "key_int_is_vip";
    public static final String KEY_AUTO_BACKUP = "auto_backup";
    public static final String KEY_VIP_TYPE = "key_int_vip_type";
    public static final String KEY_VIP_SKU = "key_int_vip_type_sku";
    public static final String KEY_API_PURCHASE_RESPONSE_OK = "api_purchase_response_ok";
    public static final int RESULT_CODE_OK = 0;
    public static final int RESULT_CODE_FAILED = -3;
    public static final int RESULT_CODE_CANCELLED = -4;
    public static final String KEY_HMS_ID_TOKEN = "key_hms_id_token";
    public static final String KEY_HMS_ID_NAME = "key_hms_id_name";

    public static final String EXTRA_FROM = "extra_activity_from";
    public static final String EXTRA_PAGE_INDEX = "extra_pager_index";
    public static final String EXTRA_SOUND_NAME = "extra_sound_name";
    public static final int REQUEST_CODE_VIP = 1002;

    /**
     * Ignores its argument and returns isVip; isVipAtEnd does the same.
     */
    public static boolean isVipAtStart(long due) {
        return isVip();
    }

    public static boolean isVipAtEnd(long end) {
        return isVip();
    }

    /**
     * Only a stored int of exactly 1 counts as VIP; 0, 2, a missing key or a read that throws all
     * give false.
     */
    public static boolean isVip() {
        try {
            return PreferenceUtil.getIntPref(KEY_IS_VIP, 0) == 1;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The HMS getters and setters share their keys, and unset values read back as "".
     */
    public static String getHmsIdName() {
        return PreferenceUtil.getStringPref(VipSettings.KEY_HMS_ID_NAME, "");
    }

    public static String getHmsIdToken() {
        return PreferenceUtil.getStringPref(VipSettings.KEY_HMS_ID_TOKEN, "");
    }

    public static void setHmsIdName(String name) {
        PreferenceUtil.putStringPref(VipSettings.KEY_HMS_ID_NAME, name);
    }

    public static void setHmsIdToken(String idTiken) {
        PreferenceUtil.putStringPref(VipSettings.KEY_HMS_ID_TOKEN, idTiken);
    }

    /**
     * Writes the raw value; pass 1 for VIP, because isVip treats every other value as not VIP.
     */
    public static void setVip(int vip) {
        PreferenceUtil.putIntPref(KEY_IS_VIP, vip);
    }


    /**
     * max is passed to DialogUtil unchanged. The product id is read when the dialog is built, not
     * when the button is pressed.
     */
    public static void showManageSubscriptionDialog(Activity activity, int max) {
        String sku = PreferenceUtil.getStringPref(KEY_VIP_SKU, null);
        DialogUtil.showDialog(activity, -1, max, R.string.sleeping_dlg_max_positive, R.string.sleeping_time_dlg_cancel, R.color.dialog_btn_text, R.color.white_transparent_50, -1, true, new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                // With no stored product id, the general subscriptions page opens. Otherwise the
                // id and this app's package name are added as query parameters.
                intent.setData(TextUtils.isEmpty(sku) ? Uri.parse("https://play.google.com/store/account/subscriptions") :
                        Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + activity.getPackageName()));
                PackageManager manager = activity.getPackageManager();
                // Starting only when some activity resolves the intent avoids
                // ActivityNotFoundException on devices with nothing that handles the link.
                if (intent.resolveActivity(manager) != null) {
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {

            }
        }, null);
    }
}
